#!/usr/bin/env python3
"""Packages src/main/res and the manifest with Debian's aapt so that every id in R.java holds.

aapt (v1) wants type 1 to be 'attr', but R.java numbers color as type 1. So the ids from R.java
are pinned in a generated public.xml one type higher, and the written package is then shifted
back: every own type id and every reference to an own resource drops by one, and the empty
'attr' type aapt puts in front goes.

Usage: python3 tools/package_res.py FRAMEWORK_RES_APK OUT_APK
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PKG = 0x7F


def pinned_public_xml(r_java):
    out, typ = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>'], None
    for line in open(r_java, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R':
            typ = m.group(1)
        m = re.search(r'int (\w+) = 0x([0-9a-fA-F]{8});', line)
        if m:
            rid = int(m.group(2), 16) + 0x10000
            name = m.group(1).replace('_', '.') if typ == 'style' else m.group(1)
            out.append('    <public type="%s" name="%s" id="0x%08x" />' % (typ, name, rid))
    return '\n'.join(out + ['</resources>', ''])


def shift_ref(data):
    return data - 0x10000 if data >> 24 == PKG else data


def patch_value(buf, off):
    # Res_value: size(2) res0(1) dataType(1) data(4); references, attributes, dynamic refs
    if buf[off + 3] in (0x01, 0x02, 0x07):
        struct.pack_into('<I', buf, off + 4, shift_ref(struct.unpack_from('<I', buf, off + 4)[0]))


def drop_first_string(pool):
    _, hsize, _, count, styles, flags, start, _ = struct.unpack_from('<HHIIIIII', pool)
    offsets = struct.unpack_from('<%dI' % count, pool, hsize)
    ends = list(offsets[1:]) + [len(pool) - start]
    strings = [pool[start + a:start + b] for a, b in zip(offsets, ends)][1:]
    data, offs = b'', []
    for s in strings:
        offs.append(len(data))
        data += s
    data += b'\0' * (-len(data) % 4)
    start = hsize + 4 * len(strings)
    body = struct.pack('<%dI' % len(strings), *offs) + data
    return struct.pack('<HHIIIIII', 1, hsize, start + len(data), len(strings), styles, flags, start, 0) + body


def patch_arsc(arsc):
    head = bytearray(arsc[:12])
    out, pos = bytearray(), 12
    while pos < len(arsc):
        ctype, hsize, size = struct.unpack_from('<HHI', arsc, pos)
        chunk = bytearray(arsc[pos:pos + size])
        if ctype == 0x0200 and struct.unpack_from('<I', chunk, 8)[0] == PKG:
            chunk = patch_package(chunk)
        out += chunk
        pos += size
    struct.pack_into('<I', head, 4, 12 + len(out))
    return bytes(head + out)


def patch_package(pkg):
    hsize = struct.unpack_from('<H', pkg, 2)[0]
    type_off, last_type, key_off = struct.unpack_from('<III', pkg, 268)
    type_pool = bytes(pkg[type_off:type_off + struct.unpack_from('<I', pkg, type_off + 4)[0]])
    key_size = struct.unpack_from('<I', pkg, key_off + 4)[0]
    key_pool = bytes(pkg[key_off:key_off + key_size])
    rest, pos = bytearray(), key_off + key_size
    while pos < len(pkg):  # the empty 'attr' type spec goes
        csize = struct.unpack_from('<I', pkg, pos + 4)[0]
        if pkg[pos + 8] != 1 or struct.unpack_from('<H', pkg, pos)[0] not in (0x0201, 0x0202):
            rest += pkg[pos:pos + csize]
        pos += csize
    pos = 0
    while pos < len(rest):
        ctype, chsize, csize = struct.unpack_from('<HHI', rest, pos)
        if ctype in (0x0201, 0x0202):
            rest[pos + 8] -= 1
        if ctype == 0x0201:
            count, entries = struct.unpack_from('<II', rest, pos + 12)
            for i in range(count):
                eoff = struct.unpack_from('<I', rest, pos + chsize + 4 * i)[0]
                if eoff == 0xFFFFFFFF:
                    continue
                e = pos + entries + eoff
                esize, eflags = struct.unpack_from('<HH', rest, e)
                if eflags & 0x0001:  # map entry: parent, count, then name + value pairs
                    parent, n = struct.unpack_from('<II', rest, e + 8)
                    struct.pack_into('<I', rest, e + 8, shift_ref(parent))
                    for j in range(n):
                        m = e + esize + 12 * j
                        struct.pack_into('<I', rest, m, shift_ref(struct.unpack_from('<I', rest, m)[0]))
                        patch_value(rest, m + 4)
                else:
                    patch_value(rest, e + esize)
        pos += csize
    types = drop_first_string(type_pool)
    head = bytearray(pkg[:hsize])
    struct.pack_into('<III', head, 268, hsize, max(0, last_type - 1), hsize + len(types))
    body = head + types + key_pool + rest
    struct.pack_into('<I', body, 4, len(body))
    return body


def patch_xml(xml):
    buf = bytearray(xml)
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0102:  # start element: attributes carry typed values
            astart, asize, acount = struct.unpack_from('<HHH', buf, pos + hsize + 8)
            for i in range(acount):
                patch_value(buf, pos + hsize + astart + asize * i + 12)
        pos += size
    return bytes(buf)


def main(framework, out_apk):
    work = os.path.join(ROOT, 'target', 'res-pinned')
    shutil.rmtree(work, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, 'src', 'main', 'res'), work)
    with open(os.path.join(work, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write(pinned_public_xml(os.path.join(ROOT, 'src', 'main', 'java', 'com', 'torneno', 'app', 'R.java')))
    raw = out_apk + '.unpinned'
    subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
                    '-S', work, '-I', framework, '-F', raw], check=True)
    with zipfile.ZipFile(raw) as zin, zipfile.ZipFile(out_apk, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == 'resources.arsc':
                data = patch_arsc(data)
            elif info.filename == 'AndroidManifest.xml':
                data = patch_xml(data)
            zout.writestr(info, data)
    os.remove(raw)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
