#!/usr/bin/env python3
"""Finds the source files that don't compile yet and writes them into the pom's
compiler excludes and README's "Left out", each with the missing names that stop it.
Run from the project's root after `mvn generate-sources` (it needs target/aars and R)."""
import collections, os, re, subprocess, sys

ROOTS = ['src/main/java', 'stubs', 'target/generated-sources/r', 'target/generated-sources/aidl']
OUT = 'target/leftout-classes'


def javac(files, cp):
    subprocess.run(['rm', '-rf', OUT])
    os.makedirs(OUT)
    with open('target/leftout-sources.txt', 'w') as f:
        f.write('\n'.join(sorted(files)))
    return subprocess.run(['javac', '-nowarn', '-source', '8', '-target', '8', '-Xmaxerrs', '100000',
                           '-encoding', 'UTF-8', '-cp', cp, '-d', OUT, '@target/leftout-sources.txt'],
                          capture_output=True, text=True).stderr


def failing(stderr):
    return {os.path.normpath(m.group(1)) for m in re.finditer(r'^(\S+\.java):\d+: error', stderr, re.M)}


def reasons(stderr):
    why = collections.defaultdict(collections.Counter)
    lines = stderr.splitlines()
    for i, line in enumerate(lines):
        m = re.match(r'^(\S+\.java):\d+: error: (.*)', line)
        if not m:
            continue
        f, msg = os.path.normpath(m.group(1)), m.group(2)
        p = re.match(r'package (\S+) does not exist', msg)
        if p:
            why[f][p.group(1)] += 1
            continue
        if 'cannot find symbol' in msg:
            for nxt in lines[i + 1:i + 4]:
                s = re.match(r'\s+symbol:\s+(class|variable|method) (\S+)', nxt)
                if s:
                    why[f][s.group(2).split('(')[0] + ('()' if s.group(1) == 'method' else '')] += 1
                    break
            continue
        why[f][msg.split(':')[0][:50]] += 1
    return why


def main():
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=target/classpath.txt'], check=True)
    cp = open('target/classpath.txt').read().strip()
    cp += ''.join(':' + os.path.join('target/aars/main', a, 'classes.jar') for a in sorted(os.listdir('target/aars/main')))
    files = [os.path.join(d, f) for r in ROOTS for d, _, fs in os.walk(r) for f in fs if f.endswith('.java')]
    first = javac(files, cp)
    keep = set(files) - failing(first)
    while True:
        bad = failing(javac(keep, cp))
        if not bad:
            break
        keep -= bad
    out = sorted(f for f in files if f not in keep)
    # Java that aidl makes from src/main/aidl may wait on left-out classes too; stubs/ and R must compile
    roots = ('src/main/java/', 'target/generated-sources/aidl/')
    if any(not f.startswith(roots) for f in out):
        sys.exit('these must compile: ' + ', '.join(f for f in out if not f.startswith(roots)))
    why = reasons(first)
    names = {os.path.basename(f)[:-5]: f for f in out}
    root = {f: next(r for r in roots if f.startswith(r)) for f in out}
    rel = {f: f[len(root[f]):] for f in out}
    def reason(f):
        if why.get(f):
            return 'needs ' + ', '.join(n for n, _ in why[f].most_common(4))
        text = open(f).read()
        deps = sorted(n for n in names if names[n] != f and '$' not in n and re.search(r'\b' + re.escape(n) + r'\b', text))
        return 'needs left-out ' + (', '.join(deps[:4]) or 'classes')
    # pom
    pom = open('pom.xml').read()
    block = ''.join('            <exclude>%s</exclude>\n' % rel[f] for f in out)
    pom = re.sub(r'(<!-- EXCLUDES:[^\n]*\n)(?:\s*<exclude>[^\n]*\n)*', lambda m: m.group(1) + block, pom)
    open('pom.xml', 'w').write(pom)
    # README: a whole folder where all its files are out
    byDir = collections.defaultdict(list)
    for f in out:
        byDir[os.path.dirname(rel[f])].append(f)
    lines = []
    for d in sorted(byDir):
        all_files = [x for r in roots if os.path.isdir(r + d) for x in os.listdir(r + d) if x.endswith('.java')]
        if len(all_files) == len(byDir[d]) and len(all_files) > 3:
            c = collections.Counter(n for f in byDir[d] for n, _ in why[f].most_common(3))
            lines.append('- `%s/` (all %d files): needs %s' % (d, len(all_files), ', '.join(n for n, _ in c.most_common(6)) or 'left-out classes'))
        else:
            lines += ['- `%s`: %s' % (rel[f], reason(f)) for f in byDir[d]]
    readme = open('README.md').read()
    section = '## Left out\n\n%d files of the first commit don\'t compile yet; the pom\'s compiler excludes list the same files (`python3 .ci/leftout.py` writes both).\n\n%s\n' % (len(out), '\n'.join(lines))
    readme = re.sub(r'## Left out\n.*?(?=\n## |\Z)', lambda m: section, readme, flags=re.S)
    open('README.md', 'w').write(readme)
    print(len(keep), 'compile;', len(out), 'left out')


if __name__ == '__main__':
    main()
