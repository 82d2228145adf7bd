#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that src/main/res defines (or that its layouts
create with @+id, or its styleables name) to the id the hand-written R classes give it.
Run from the project root after adding resources: python3 tools/pin_resources.py"""
import glob, os, re

R_FILES = ['src/main/java/com/ixnolin/faceet/core/R.java', 'src/main/java/com/ixnolin/faceet/eid/R.java',
           'src/main/java/com/ixnolin/faceet/faceet/R.java', 'src/main/java/com/ixnolin/cardscanner/R.java']
ids = {}
for path in R_FILES:
    kind = None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static final int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
        if m and kind != 'styleable':
            value = int(m.group(2), 0)
            if value >> 24 == 0x7f:
                ids[(kind, m.group(1))] = value

defined, created, actual = set(), set(), {}
for path in glob.glob('src/main/res/*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path).split('.')[0]
    text = open(path, encoding='utf-8', errors='ignore').read()
    if folder == 'values':
        if os.path.basename(path) == 'public.xml':
            continue
        for tag, res in re.findall(r'<(string|color|dimen|integer|bool|style|attr|array|string-array|integer-array|plurals)\s+name="([^"]+)"', text):
            kind = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
            defined.add((kind, res.replace('.', '_')))
            actual[(kind, res.replace('.', '_'))] = res
        for kind, res in re.findall(r'<item\s+(?:type="(\w+)"\s+name="([^"]+)"|name="[^"]+"\s+type="\w+")', text):
            if kind:
                defined.add((kind, res))
    else:
        defined.add(('navigation' if folder == 'xml' and ('navigation', name) in ids else folder, name))
    created.update(re.findall(r'@\+id/(\w+)', text))

lines = ['<?xml version="1.0" encoding="utf-8"?>',
         '<!-- Written by tools/pin_resources.py: each resource pinned to the id its hand-written R names. -->',
         '<resources>']
for name in sorted(created):
    if ('id', name) in ids:
        lines.append('    <item type="id" name="%s"/>' % name)
for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
    if (kind, name) in defined or (kind == 'id' and name in created):
        aapt_kind = 'xml' if kind == 'navigation' else kind
        aapt_name = actual.get((kind, name), name)
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (aapt_kind, aapt_name, value))
lines.append('</resources>')
open('src/main/res/values/public.xml', 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
print('pinned', len(lines) - 4)
