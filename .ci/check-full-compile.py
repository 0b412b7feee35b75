#!/usr/bin/env python3
"""Reads the output of the full compile (mvn -B -Pfull compile) and fails when a compile error lies
in a file that is not under a path listed in .ci/pending.txt (folders or .java files under
src/main/java, one a line; '#' starts a comment). Prints the error count of each pending path.

Usage: python3 .ci/check-full-compile.py FULL_COMPILE_LOG
"""
import collections
import os
import re
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCES = os.path.join(ROOT, 'src', 'main', 'java') + os.sep
ERROR = re.compile(r'^\[ERROR\] (/\S+\.(?:java|kt)):\[\d+,\d+\] ')


def pending_paths():
    with open(os.path.join(ROOT, '.ci', 'pending.txt')) as f:
        lines = (line.split('#', 1)[0].strip() for line in f)
        return [line.rstrip('/') for line in lines if line]


def owner(path, pending):
    """The pending path that covers a file (relative to src/main/java), or None."""
    for p in pending:
        if path == p or path.startswith(p + '/'):
            return p
    return None


def main(log):
    with open(log, encoding='utf-8', errors='replace') as f:
        text = f.read()
    if 'BUILD SUCCESS' not in text:
        print('full compile did not run to its end: see ' + log)
        return 1
    pending = pending_paths()
    counts = collections.Counter()
    outside = collections.Counter()
    for line in text.splitlines():
        m = ERROR.match(line)
        if not m:
            continue
        path = m.group(1)
        rel = path[len(SOURCES):] if path.startswith(SOURCES) else os.path.relpath(path, ROOT)
        p = owner(rel, pending) if path.startswith(SOURCES) else None
        if p is None:
            outside[rel] += 1
        else:
            counts[p] += 1
    for p in pending:
        print('%6d  %s' % (counts[p], p))
    print('%6d  errors in pending paths' % sum(counts.values()))
    if outside:
        print('\nErrors outside the pending paths:')
        for rel, n in sorted(outside.items()):
            print('%6d  %s' % (n, rel))
        return 1
    return 0


if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit(__doc__)
    sys.exit(main(sys.argv[1]))
