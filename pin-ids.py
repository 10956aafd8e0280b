#!/usr/bin/env python3
"""Pins each resource that res/ defines to the id the given R.java holds for it, for aapt1.
usage: pin-ids.py src/main/java/com/ellaro/R.java target/res
writes values/public.xml (a <public> for each defined name R.java knows) and values/ids.xml
(every id the layouts create, which aapt1 needs declared in values before it can pin it)."""
import os, re, sys

rjava, res = sys.argv[1], sys.argv[2]
ids = {}
for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', open(rjava).read(), re.S):
    if cls != 'styleable':
        for name, val in re.findall(r'int (\w+) = (\d+);', body):
            ids[(cls, name)] = int(val)

VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer', 'array': 'array',
              'string-array': 'array', 'integer-array': 'array', 'style': 'style', 'attr': 'attr'}
defined, layout_ids, declared_ids = set(), set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        text = open(os.path.join(res, folder, f), encoding='utf-8', errors='replace').read()
        if kind == 'values':
            for tag, attrs, name in re.findall(r'<(\w[\w-]*)(\s[^>]*?)name="([\w.]+)"', text):
                if tag in VALUE_TAGS:
                    defined.add((VALUE_TAGS[tag], name))
                elif tag == 'item' and 'type="id"' in attrs:
                    declared_ids.add(name)
        else:
            defined.add((kind, f.split('.')[0]))
            layout_ids.update(re.findall(r'@\+id/(\w+)', text))

defined |= {('id', n) for n in layout_ids | declared_ids}
head = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
pub = ['    <public type="%s" name="%s" id="0x%08x"/>' % (t, n, ids[(t, n.replace('.', '_'))])
       for t, n in sorted(defined) if (t, n.replace('.', '_')) in ids]
decl = ['    <item type="id" name="%s"/>' % n for n in sorted(layout_ids - declared_ids)]
open(os.path.join(res, 'values', 'public.xml'), 'w').write(head + '\n'.join(pub) + '\n</resources>\n')
open(os.path.join(res, 'values', 'ids.xml'), 'w').write(head + '\n'.join(decl) + '\n</resources>\n')
