#!/usr/bin/python3
# Stands in for the app's outside servers, all computed from stubs/data and stubs/media: the config host
# (boot.json, group/<code>.txt, ads.json, ad image, update apk), the licence allow-list mirrors, the source
# repositories (gitee/github/jsdelivr), the rules hosts, the live stream hosts (fast, slow, dead lines and a
# region-locked HK/TW host), the VOD collector sites with their media, wrapper page and posters, the node
# pools, ip-api.com, the image proxy on 203.0.113.10:8080 and the crash endpoint.
# Usage: servers.py CERT_CHAIN KEY  (listens on :80, :18443, TLS :443, 203.0.113.10:8080)
import base64, gzip, hashlib, io, json, math, os, random, re, ssl, sys, threading, time, zipfile
import urllib.error, urllib.parse, urllib.request
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, MEDIA = HERE + '/data', HERE + '/media'
CTL = os.environ.get('STUB_CTL_DIR', '')
CRASH = os.environ.get('STUB_CRASH_DIR', '/tmp/stub-crash')
PAGE = 4                                   # VOD page size
SLOW_KBPS = 96                             # live-b.example throttle
GOOD_GEO = {'Hong Kong', 'Taiwan', 'Macau'}  # who may watch hk-live.example
CFG = r'(src\.)?cfg-host\.example|203\.0\.113\.10'


def dpath(name):  # a data file; a file of the same name in $STUB_CTL_DIR overrides it (tests)
    if '..' in name: raise KeyError(name)
    p = os.path.join(CTL, name) if CTL else ''
    return p if p and os.path.isfile(p) else os.path.join(DATA, name)


def read(name):
    with open(dpath(name), 'rb') as f: return f.read()


def table(name):  # non-comment lines of a data file
    return [l for l in read(name).decode().splitlines() if l.strip() and not l.startswith('#')]


def country(addr):
    return dict(l.split(None, 1) for l in table('geo.txt')).get(addr)


def streams():  # (host, kind, channel) of every live url in the m3u lists
    out = set()
    for f in ['hk_tw.m3u'] + ['lists/' + n for n in os.listdir(DATA + '/lists')]:
        out |= set(re.findall(r'http://([\w.-]+)(?::\d+)?/(live|hk)/([\w-]+)/', read(f).decode()))
    return out


def segments():  # (duration, file) from the VOD playlist made by media/make.sh
    t = open(MEDIA + '/index.m3u8').read()
    return [(float(d), f) for d, f in re.findall(r'#EXTINF:([\d.]+),\s*\n(\S+)', t)]


def vod_playlist(loops=15):  # an episode of about two minutes: the segments looped, VOD with ENDLIST
    segs = segments(); out = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:%d' % math.ceil(segs[0][0]),
                              '#EXT-X-MEDIA-SEQUENCE:0', '#EXT-X-PLAYLIST-TYPE:VOD']
    for i in range(loops):
        if i: out.append('#EXT-X-DISCONTINUITY')
        for d, f in segs: out += ['#EXTINF:%.3f,' % d, f]
    return '\n'.join(out + ['#EXT-X-ENDLIST']) + '\n'


def live_playlist(window=3):  # a sliding live window over the looped segments, real time based
    segs = segments(); k = len(segs); dur = segs[0][0]
    first = int(time.time() // dur) - window
    out = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:%d' % math.ceil(dur),
           '#EXT-X-MEDIA-SEQUENCE:%d' % first, '#EXT-X-DISCONTINUITY-SEQUENCE:%d' % (first // k)]
    for s in range(first, first + window):
        if s % k == 0 and s != first: out.append('#EXT-X-DISCONTINUITY')
        out += ['#EXTINF:%.3f,' % segs[s % k][0], segs[s % k][1]]
    return '\n'.join(out) + '\n'


def catalogue():
    keys = 'id sites type name year area remarks eps actor blurb'.split()
    return [dict(zip(keys, l.split('\t'))) for l in table('vod_catalogue.tsv')]


def classes(site):
    return [dict(type_id=int(i), type_pid=int(p), type_name=n)
            for s, i, p, n in (l.split() for l in table('vod_classes.txt')) if s == site]


def title(vid, site):  # a catalogue entry the site (a, b, c; cdn = second line of a) really carries
    site = 'a' if site == 'cdn' else site
    return next((v for v in catalogue() if v['id'] == vid and site in v['sites']), None)


def vod_item(v, site, brief=False):
    tid = {c['type_name']: c['type_id'] for c in classes(site)}.get(v['type'], 0)
    o = dict(vod_id=int(v['id']), vod_name=v['name'], type_id=tid, type_name=v['type'],
             vod_time='%s-06-01 20:00:00' % v['year'], vod_remarks=v['remarks'])
    hosts = ['vod-%s.example' % site] + (['vod-cdn.example'] if site == 'a' else [])
    o['vod_play_from'] = '$$$'.join('line%d' % (i + 1) for i in range(len(hosts)))
    if brief: return o
    n, _, wrap = v['eps'].partition('@')  # "3@1": 3 episodes, episode 1 of line 1 through a wrapper page
    lines = []
    for i, h in enumerate(hosts):
        eps = []
        for e in range(1, int(n) + 1):
            u = 'http://%s/hls/%s/%d/index.m3u8' % (h, v['id'], e)
            if i == 0 and wrap == str(e): u = 'http://%s/play/%s-%d.html' % (h, v['id'], e)
            eps.append('%s$%s' % ('正片' if n == '1' else '第%d集' % e, u))
        lines.append('#'.join(eps))
    pic = ('pic-b' if site == 'b' else 'img-a') + '.example'
    o.update(vod_pic='http://%s/poster/%s.png' % (pic, v['id']), vod_year=v['year'], vod_area=v['area'],
             vod_actor=v['actor'], vod_lang='国语', vod_blurb=v['blurb'], vod_content=v['blurb'],
             vod_play_url='$$$'.join(lines))
    return o


def vod_api(site, q):  # the MacCMS "provide/vod" JSON API: ac=list|detail, wd=, t=/type=, ids=, pg=
    cls = classes(site); tid = {c['type_name']: c['type_id'] for c in cls}
    items = [v for v in catalogue() if site in v['sites']]
    wd = q.get('wd', '').strip().lower()
    if wd: items = [v for v in items if wd in v['name'].lower()]
    t = q.get('t') or q.get('type')
    if t:
        t = int(t) if t.isdigit() else -1
        ok = {t} | {c['type_id'] for c in cls if c['type_pid'] == t}
        items = [v for v in items if tid.get(v['type']) in ok]
    if q.get('ids'): items = [v for v in items if v['id'] in q['ids'].split(',')]
    items.sort(key=lambda v: (-int(v['year']), -int(v['id'])))
    pg = max(1, int(q.get('pg', '1')) if q.get('pg', '1').isdigit() else 1)
    page = items[(pg - 1) * PAGE: pg * PAGE]
    ac = q.get('ac', 'list')
    out = dict(code=1, msg='数据列表', page=pg, pagecount=max(1, math.ceil(len(items) / PAGE)),
               limit=str(PAGE), total=len(items), list=[vod_item(v, site, ac == 'list') for v in page])
    if ac == 'list': out['class'] = cls
    return out


APKS = {}


def apk(name):  # the update package: a small deterministic zip, its md5 is computed from these bytes
    if name not in APKS:
        b = io.BytesIO(); code = (re.findall(r'\d+', name) or ['2'])[-1]
        with zipfile.ZipFile(b, 'w') as z:
            z.writestr(zipfile.ZipInfo('AndroidManifest.xml', (2024, 1, 1, 0, 0, 0)),
                       'package=com.brirolia.tv versionCode=%s\n' % code)
            z.writestr(zipfile.ZipInfo('classes.dex', (2024, 1, 1, 0, 0, 0)), random.Random(name).randbytes(300000))
        APKS[name] = b.getvalue()
    return APKS[name]


def boot():
    j = json.loads(read('boot.json'))
    lt = j.get('latest') or {}
    m = re.match(r'http://(%s)(:\d+)?/cfg/update/([\w.-]+\.apk)$' % CFG, lt.get('url', ''))
    if m and not lt.get('md5'): lt['md5'] = hashlib.md5(apk(m.group(4))).hexdigest()
    return json.dumps(j, ensure_ascii=False, indent=1).encode()


def b64(name): return base64.b64encode(read(name)) + b'\n'


class H(BaseHTTPRequestHandler):
    timeout = 30

    def setup(self):
        super().setup()
        if isinstance(self.request, ssl.SSLSocket): self.request.do_handshake()

    def log_message(self, fmt, *a):
        sys.stderr.write('%s %s %s\n' % (self.client_address[0], getattr(self, 'host', '-'), fmt % a))

    def send(self, code, body=b'', ctype='text/plain; charset=utf-8', kbps=0):
        if isinstance(body, str): body = body.encode()
        hdr = {'Content-Type': ctype, 'Accept-Ranges': 'bytes'}
        m = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range', ''))
        if code == 200 and m and m.group(0) != 'bytes=-':
            a, z, n = m.group(1), m.group(2), len(body)
            a, z = (int(a), min(int(z or n - 1), n - 1)) if a else (max(0, n - int(z)), n - 1)
            if a >= n or a > z: code, body, hdr['Content-Range'] = 416, b'', 'bytes */%d' % n
            else: code, body, hdr['Content-Range'] = 206, body[a:z + 1], 'bytes %d-%d/%d' % (a, z, n)
        elif code == 200 and 'gzip' in self.headers.get('Accept-Encoding', '') and re.match('text|application/json', ctype):
            body = gzip.compress(body); hdr['Content-Encoding'] = 'gzip'
        self.send_response(code)
        for k, v in hdr.items(): self.send_header(k, v)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command == 'HEAD': return
        step = 8192 if kbps else len(body) or 1
        for i in range(0, len(body), step):
            self.wfile.write(body[i:i + step])
            if kbps: time.sleep(step / 1024 / kbps)

    def media(self, f, **kw):
        with open(os.path.join(MEDIA, f), 'rb') as fh: b = fh.read()
        ct = {'png': 'image/png', 'ts': 'video/mp2t', 'm3u8': 'application/vnd.apple.mpegurl'}[f.rsplit('.', 1)[1]]
        self.send(200, b, ct, **kw)

    def do_HEAD(self): self.do_GET()

    def do_POST(self): self.do_GET()

    def do_GET(self):
        u = urllib.parse.urlsplit(self.path)
        self.host = (u.hostname or self.headers.get('Host', '').rsplit(':', 1)[0]).lower()
        q = dict(urllib.parse.parse_qsl(u.query, keep_blank_values=True))
        down = table('down') if os.path.isfile(dpath('down')) else []
        try:
            if self.host in [d.strip() for d in down]: return self.send(503, 'down\n')
            if self.server.server_port == 8080: return self.pic(u)
            for hre, pre, fn in ROUTES:
                m = re.fullmatch(pre, u.path)
                if m and re.fullmatch(hre, self.host): return fn(self, q, *m.groups())
            self.send(404, 'not found\n')
        except (KeyError, FileNotFoundError):
            self.send(404, 'not found\n')

    def pic(self, u):  # image proxy: /pic/<scheme>/<host/path>?pk=KEY -> the image, fetched here
        m = re.fullmatch(r'/pic/(https?)/(.+)', u.path)
        qs = urllib.parse.parse_qsl(u.query, keep_blank_values=True); q = [kv for kv in qs if kv[0] != 'pk']
        if not m: return self.send(404, 'not found\n')
        if len(q) == len(qs): return self.send(403, 'key required\n')
        src = '%s://%s' % m.groups() + ('?' + urllib.parse.urlencode(q) if q else '')
        ctx = ssl.create_default_context(cafile=os.environ.get('STUB_CA'))
        req = urllib.request.Request(src, headers={'User-Agent': 'pic-proxy/1.0'})
        try:
            with urllib.request.urlopen(req, timeout=8, context=ctx) as r:
                self.send(200, r.read(), r.headers.get('Content-Type', 'application/octet-stream'))
        except urllib.error.HTTPError as e: self.send(e.code, 'upstream %d\n' % e.code)
        except OSError as e: self.send(502, 'upstream failed: %s\n' % e)

    def cfg_file(self, q, name):
        if name == 'boot.json': return self.send(200, boot(), 'application/json')
        if name == 'ads.json': return self.send(200, read('ads.json'), 'application/json')
        if name == 'ad.png': return self.media('ad.png')
        raise KeyError(name)

    def group(self, q, code):
        g = dict(l.split()[:2] for l in table('groups.txt')).get(code.upper())
        self.send(200, g + '\n') if g else self.send(404, 'unknown code\n')

    def update(self, q, name): self.send(200, apk(name), 'application/vnd.android.package-archive')

    def repo(self, q, rest):
        if rest == 'boot.json': return self.send(200, boot(), 'application/json')
        m = re.fullmatch(r'(sources(_b)?\.txt|hk_tw\.m3u|lists/[\w-]+\.m3u)(\.b64)?', rest)
        if not m: raise KeyError(rest)
        self.send(200, b64(m.group(1)) if m.group(3) else read(m.group(1)))

    def live(self, q, kind, ch, f):
        if (self.host, kind, ch) not in streams() or self.host == 'live-c.example':  # live-c: a dead line
            return self.send(404, 'no such stream\n')
        if self.host == 'hk-live.example' and country(self.client_address[0]) not in GOOD_GEO:
            return self.send(403, 'region locked\n')
        kbps = SLOW_KBPS if self.host == 'live-b.example' else 0
        if f == 'index.m3u8': return self.send(200, live_playlist(), 'application/vnd.apple.mpegurl')
        if f not in [s for _, s in segments()]: raise KeyError(f)
        self.media(f, kbps=kbps)

    def site(self): return self.host.split('.')[0].split('-', 1)[1]  # vod-a.example -> a

    def vod(self, q, rest):
        site = self.site()
        self.send(200, json.dumps(vod_api(site, q), ensure_ascii=False), 'application/json')

    def vod_hls(self, q, vid, ep, f):  # each episode: the looped VOD playlist and its segments
        v = title(vid, self.site())
        if not v or not 1 <= int(ep) <= int(v['eps'].partition('@')[0]): raise KeyError(vid)
        if f == 'index.m3u8': return self.send(200, vod_playlist(), 'application/vnd.apple.mpegurl')
        if f == 'master.m3u8':  # a master playlist naming its one variant by a relative path
            return self.send(200, '#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nindex.m3u8\n', 'application/vnd.apple.mpegurl')
        self.media(f)

    def wrapper(self, q, vid, ep):  # a player page wrapping the real playlist url
        site = self.site(); v = title(vid, site)
        if not v or v['eps'].partition('@')[2] != ep: raise KeyError(vid)
        u = 'http://vod-%s.example/hls/%s/%s/index.m3u8' % (site, vid, ep)
        self.send(200, '<!DOCTYPE html><html><head><title>%s</title></head><body><div id="player"></div>\n'
                       '<script>var player_data={"from":"line1","url":"%s"};</script></body></html>\n'
                  % (v['name'], u), 'text/html; charset=utf-8')

    def poster(self, q, vid):
        v = next((v for v in catalogue() if v['id'] == vid), None)
        if not v: raise KeyError(vid)
        if self.host == 'pic-b.example' and 'Android' in self.headers.get('User-Agent', ''):
            return self.media('placeholder.png')  # hotlink protection: apps get a placeholder
        self.media('poster%d.png' % (int(vid) % 4))

    def ipapi(self, q):
        a = self.client_address[0]; c = country(a)
        o = dict(status='success', country=c, query=a) if c else dict(status='fail', message='private range', query=a)
        f = q.get('fields', '').split(',')
        self.send(200, json.dumps({k: v for k, v in o.items() if k in f or f == ['']}), 'application/json')

    def crash(self, q):
        if self.command != 'POST': return self.send(405, 'POST only\n')
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        os.makedirs(CRASH, exist_ok=True)
        with open(os.path.join(CRASH, 'crash-%d.txt' % time.time_ns()), 'wb') as fh: fh.write(body)
        self.send(200, 'ok\n')


def b64route(name): return lambda self, q, *g: self.send(200, b64(name))


def plain(name): return lambda self, q, *g: self.send(200, read(name))


ROUTES = [  # host regex, path regex, handler
    (CFG, r'/cfg/(boot\.json|ads\.json|ad\.png)', H.cfg_file),
    (CFG, r'/cfg/group/([\w-]+)\.txt', H.group),
    (CFG, r'/cfg/update/([\w.-]+\.apk)', H.update),
    (r'raw\.giteeusercontent\.com', r'/example-org/tv-sources/raw/main/(.+)', H.repo),
    (r'raw\.githubusercontent\.com', r'/example-org/tv-sources/main/(.+)', H.repo),
    (r'cdn\.jsdelivr\.net', r'/gh/example-org/tv-sources@main/(.+)', H.repo),
    (r'mirror[123]\.example', r'/allowed\.b64', b64route('allowed.txt')),
    (r'lic\.example', r'/tv/allowed\.b64', b64route('allowed.txt')),
    (r'rules-[abc]\.example', r'/main/rules\.txt', plain('rules.txt')),
    (r'vod-sources\.example', r'/(?:gitee|github)/vod\.b64', b64route('vod_sites.txt')),
    (r'pool-a\.example', r'/tv-sources/nodes\.b64', b64route('nodes.yaml')),
    (r'pool-b\.example', r'/all\.yaml', plain('nodes.yaml')),
    (r'pool-c\.example', r'/tv-nodes/nodes\.b64', b64route('nodes.yaml')),
    (r'pool-c\.example', r'/sub/links\.txt', plain('links.txt')),
    (r'pool-c\.example', r'/sub/links\.b64', b64route('links.txt')),
    (r'live-[abc]\.example|hk-live\.example', r'/(live|hk)/([\w-]+)/(index\.m3u8|seg\d+\.ts)', H.live),
    (r'vod-[abc]\.example', r'/api\.php/provide/vod(/.*)?', H.vod),
    (r'vod-(?:a|b|c|cdn)\.example', r'/hls/(\d+)/(\d+)/((?:index|master)\.m3u8|seg\d+\.ts)', H.vod_hls),
    (r'vod-a\.example', r'/play/(\d+)-(\d+)\.html', H.wrapper),
    (r'img-a\.example|pic-b\.example', r'/poster/(\d+)\.png', H.poster),
    (r'ip-api\.com', r'/json/?', H.ipapi),
    (r'crash\.example', r'/crash', H.crash),
]


class Srv(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, req, addr):  # clients that hang up early (line probes, players) are normal
        if not isinstance(sys.exc_info()[1], (OSError, ssl.SSLError)): super().handle_error(req, addr)


class TLS(Srv):
    def get_request(self):  # the handshake runs in the request thread (H.setup), one host certificate (SANs)
        s, a = self.socket.accept()
        return CTX.wrap_socket(s, server_side=True, do_handshake_on_connect=False), a


if __name__ == '__main__':
    CTX = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    CTX.load_cert_chain(sys.argv[1], sys.argv[2])
    srvs = [Srv(('0.0.0.0', 80), H), Srv(('0.0.0.0', 18443), H), TLS(('0.0.0.0', 443), H),
            Srv(('203.0.113.10', 8080), H)]
    for s in srvs[1:]: threading.Thread(target=s.serve_forever, daemon=True).start()
    print('stubs: listening on :80 :18443 :443 203.0.113.10:8080', flush=True)
    srvs[0].serve_forever()
