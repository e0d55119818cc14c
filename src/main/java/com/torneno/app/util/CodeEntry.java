/*
 * Holds the digits of a six-digit pairing code as the user types or pastes it, plus a submitted
 * flag. Every edit goes through setCode, append or backspace into one StringBuilder, and complete
 * reports when six digits are present. Callers pair markSubmitted with isSubmitted so one entry is
 * sent only once, until setCode, clear or clearSubmitted resets the flag.
 */
package com.torneno.app.util;

/**
 * 6 位配对码输入缓冲：
 *  - sanitize   去掉所有非数字字符；
 *  - setCode    粘贴时截到 6 位以内；
 *  - append     只收数字，满 6 位拒绝再追（防溢出）；
 *  - backspace  退一位，不改变 submitted；
 *  - submitted  已点过连接后锁定一次，同一次输入不会第二次提交，
 *               setCode / clear / clearSubmitted 才解除。
 *
 * 纯 Java 无 android.* 依赖。
 */
public final class CodeEntry {

    public static final int LENGTH = 6;

    private final StringBuilder digits = new StringBuilder(LENGTH);
    private boolean submitted;

    /** 把任意字符串规整成纯数字串，截到最多 6 位（字符级保底）。 */
    public static String sanitize(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(LENGTH);
        // Reading stops once six digits are collected; for example "12-34 56789" yields "123456".
        for (int i = 0; i < raw.length() && sb.length() < LENGTH; i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 全数字且长度恰好 6。
     */
    public static boolean isCompleteCode(String code) {
        // The raw length must be 6 and sanitizing must keep 6 digits, which means every one of the
        // six characters is a digit.
        return code != null && code.length() == LENGTH && sanitize(code).length() == LENGTH;
    }

    /** 整码替换（粘贴 / 恢复）。清除 submitted 锁——新码应可提交。返回最终值。 */
    public String setCode(String raw) {
        String clean = sanitize(raw);
        digits.setLength(0);
        digits.append(clean);
        submitted = false;
        return clean;
    }

    /** 追加 1 位数字；非数字或已满返回 false。 */
    public boolean append(String s) {
        if (s == null || s.length() == 0) return false;
        // Only the first character of s is used and the rest is ignored. Unlike setCode, appending
        // leaves the submitted flag unchanged.
        char c = s.charAt(0);
        if (c < '0' || c > '9') return false;
        if (digits.length() >= LENGTH) return false;
        digits.append(c);
        return true;
    }

    /** 退一位；不改变 submitted 状态。 */
    public void backspace() {
        if (digits.length() > 0) digits.setLength(digits.length() - 1);
    }

    public void clear() { digits.setLength(0); submitted = false; }

    public String value() { return digits.toString(); }
    public int    length() { return digits.length(); }
    public boolean complete() { return digits.length() == LENGTH; }

    public boolean isSubmitted() { return submitted; }
    /** 标记"已尝试连接"，本次输入不再重复提交。 */
    public void markSubmitted() { submitted = true; }
    /** 恢复草稿态但不动缓冲。 */
    public void clearSubmitted() { submitted = false; }

    /**
     * 脱敏 toString——配对码是短期凭证也是敏感输入。
     * 只给形态与长度，绝不还原数字。
     */
    @Override
    public String toString() {
        return "CodeEntry{" + (submitted ? "submitted" : "draft")
                + ", len=" + digits.length() + ", code=****}";
    }
}
