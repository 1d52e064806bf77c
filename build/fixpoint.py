#!/usr/bin/env python3
"""Finds the largest set of sources that compiles together and rewrites build/excluded/<part>.txt to match.

Run from the repository's root after sources change: it copies every source (mvn -Pall generate-sources),
then, until nothing changes, compiles the Kotlin files (kotlin-maven-plugin) and the Java files (javac)
and takes out each file that has an error. Files under stubs/ are never taken out: mend them instead.
`--part NAME` prints the errors of that part's files from the last round before they were taken out."""
import os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
sys.path.insert(0, os.path.join(ROOT, 'build'))
from part import part  # noqa: E402

T = os.path.join(ROOT, 'target')
SRC = os.path.join(T, 'src')
ROOTS = ['001_com/src/main/java', '002_com/src/main/java']


def run(cmd, **kw):
    return subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True, **kw)


def origin(rel):
    for r in ROOTS:
        p = os.path.join(r, rel)
        if os.path.exists(os.path.join(ROOT, p)):
            dup = os.path.join(ROOT, 'build/excluded/duplicates.txt')
            if p not in open(dup).read().split():
                return p
    return None


def main():
    want = sys.argv[2] if len(sys.argv) > 2 and sys.argv[1] == '--part' else None
    p = run(['mvn', '-B', '-q', '-Pall', 'generate-sources'])
    if p.returncode:
        sys.exit(p.stdout + p.stderr)
    cp = os.path.join(T, 'fixpoint-cp.txt')
    run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp])
    classpath = open(cp).read().strip() + ':' + os.path.join(T, 'aar-classes.jar')
    rdir = os.path.join(T, 'generated-sources/r')
    rfiles = [os.path.join(d, f) for d, _, fs in os.walk(rdir) for f in fs]
    out = {}
    errors = {}
    changed = True
    rnd = 0
    while changed:
        rnd += 1
        changed = False
        shutil.rmtree(os.path.join(T, 'classes'), ignore_errors=True)
        k = run(['mvn', '-B', '-o', 'kotlin:compile@compile'])
        bad = {}
        for line in k.stdout.splitlines():
            m = re.match(r'^\[ERROR\] (\S+\.kt): (.*)$', line)
            if m and m.group(1).startswith(SRC):
                bad.setdefault(os.path.relpath(m.group(1), SRC), []).append(m.group(2))
        if not bad and k.returncode:
            sys.exit('kotlin failed with no file named:\n' + k.stdout[-4000:])
        if not bad:
            javas = [os.path.join(d, f) for d, _, fs in os.walk(SRC) for f in fs if f.endswith('.java')]
            lst = os.path.join(T, 'fixpoint-files.txt')
            open(lst, 'w').write('\n'.join(javas + rfiles))
            j = run(['javac', '-J-Xmx2g', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-d', os.path.join(T, 'classes'),
                     '-cp', classpath + ':' + os.path.join(T, 'classes'), '@' + lst])
            last = None
            for line in j.stderr.splitlines():
                m = re.match(r'^(\S+\.java):\d+: error: (.*)$', line)
                if m and m.group(1).startswith(SRC):
                    last = os.path.relpath(m.group(1), SRC)
                    bad.setdefault(last, []).append(line[len(SRC) + 1:])
                elif last and line.strip().startswith(('symbol:', 'location:')):
                    bad[last][-1] += ' | ' + line.strip()
            if not bad and j.returncode:
                sys.exit('javac failed with no file named:\n' + j.stderr[-4000:])
        for rel, errs in bad.items():
            o = origin(rel)
            if o is None:
                sys.exit('a stand-in does not compile: stubs/*/%s\n%s' % (rel, '\n'.join(errs[:20])))
            errors[o] = errs
            out[o] = part(o)
            os.remove(os.path.join(SRC, rel))
            changed = True
        print('round %d: %d files taken out' % (rnd, len(bad)), file=sys.stderr)
    for name in ['build', 'vpn', 'anyconnect', 'mdm', 'oem', 'auth', 'mam', 'services', 'ui']:
        with open(os.path.join(ROOT, 'build/excluded', name + '.txt'), 'w') as f:
            f.writelines(o + '\n' for o in sorted(o for o, n in out.items() if n == name))
    with open(os.path.join(T, 'fixpoint-errors.txt'), 'w') as f:
        for o in sorted(errors):
            f.writelines('%s\t%s\n' % (o, e) for e in errors[o])
    if want:
        for o in sorted(o for o, n in out.items() if n == want):
            print('== ' + o)
            for e in errors[o][:15]:
                print('   ' + e)


main()
