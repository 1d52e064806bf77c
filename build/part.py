#!/usr/bin/env python3
"""Prints the part (build/excluded/<part>.txt) that owns each source path read on standard input."""
import sys
P = '002_com/src/main/java/'
RULES = [
    ('vpn', ['001_com/', P+'com/pelvaro/vpn/', P+'com/pelvaro/mdx/agent/vpn/', P+'com/tellelin/tunnel/', P+'com/tellelin/manager/vpn/', P+'com/pelvaro/work/vpnutils/']),
    ('anyconnect', [P+'com/cisco/', P+'com/garravel/', P+'android/afw/']),
    ('oem', [P+'com/tellelin/'+d+'/' for d in 'samsungmdm htcmdm sonymdm zebramdm amazonmdm fujitsumdm'.split()] + [P+'com/pelvaro/work/EMM/']),
    ('mdm', [P+'com/tellelin/']),
    ('auth', [P+'com/pelvaro/'+d+'/' for d in 'auth sdk jce MAM viewcertificate mitmproxy android workspace'.split()]
             + [P+'com/pelvaro/work/'+d+'/' for d in 'authmanager authcontroller certificatehandling accessgateway'.split()]),
    ('mam', [P+'com/pelvaro/'+d+'/' for d in 'mdx mdxlib xmhl Receiver'.split()]
            + [P+'com/pelvaro/work/'+d+'/' for d in 'xmhl MAM appmanagement database launcher'.split()] + [P+'com/melveren/']),
    ('services', [P+'com/pelvaro/work/'+d+'/' for d in 'deliveryservices enrollment profile job featureflag offlinepassword rsa security securityutils shareddevice util common/discover'.split()]),
    ('ui', [P+'com/pelvaro/work/']),
]
def part(path):
    for name, prefixes in RULES:
        if any(path.startswith(p) for p in prefixes):
            return name
    return 'build'
if __name__ == '__main__':
    for line in sys.stdin:
        line = line.strip()
        if line:
            print(part(line) + '\t' + line)
