#!/usr/bin/env python3
"""Stand-in for an Android device and the Appium server that commands it; not a device.

    python3 stubs/device.py SCREENS.xml

One device state serves the adb stand-in (stubs/bin/adb) on 127.0.0.1:$ANDROID_ADB_SERVER_PORT
(5037) and the Appium endpoints that java-client 7.6.0 calls on 127.0.0.1:4723/wd/hub.
SCREENS.xml names the app's package and holds one UiAutomator-style <hierarchy> per <screen
activity="...">; a widget's target="ACTIVITY" opens that screen when clicked, target="back" goes
back. The numbers it reports are readings of this process: CPU time, threads, resident memory, the
bytes its Appium side served, the frames it drew and how long each took. Screenshots and
recordings are blank placeholders; a recording lasts 10 s. Any request it does not know is logged
on stderr.
"""
import copy
import json
import math
import os
import re
import shlex
import struct
import subprocess
import sys
import threading
import time
import uuid
import zlib
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LAUNCHER = 'com.android.launcher3/.Launcher'
RECORD_SECONDS = 10      # a device records up to 180 s unless told otherwise; the stand-in, 10 s
BUCKETS = list(range(5, 33)) + [34, 36, 38, 40, 48, 57, 65, 81, 101, 150, 200, 300, 500, 1000, 4950]


def blank_png(width, height):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\x00' + b'\xff' * width * 3) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def proc_status():
    fields = {}
    with open('/proc/self/status') as status:
        for line in status:
            key, _, value = line.partition(':')
            fields[key] = value.split()[0] if value.split() else ''
    return fields


class Device:
    def __init__(self, screens_file):
        root = ET.parse(screens_file).getroot()
        self.app = root.get('package')
        self.screens = {s.get('activity'): s.find('hierarchy') for s in root.findall('screen')}
        self.lock = threading.RLock()
        self.installed = {}          # package -> uid
        self.stack = []              # [activity, hierarchy] of the app's open screens, top last
        self.running = False
        self.sdcard = {}             # path -> bytes
        self.frames = []             # draw time in ms of each frame since the last reset
        self.rx = self.tx = self.rx_packets = self.tx_packets = 0
        self.png = blank_png(1080, 1920)
        self.started = time.time()
        self.cpu = 0

    # the screen
    def draw(self):
        start = time.perf_counter()
        source = self.source()
        self.frames.append((time.perf_counter() - start) * 1000)
        return source

    def source(self):
        if self.stack:
            hierarchy = self.stack[-1][1]
        else:
            hierarchy = ET.fromstring('<hierarchy index="0" class="hierarchy" rotation="0" width="1080" height="1920">'
                                      '<android.widget.FrameLayout index="0" package="com.android.launcher3" '
                                      'class="android.widget.FrameLayout" text="" resource-id="" clickable="false" '
                                      'password="false" bounds="[0,0][1080,1920]" /></hierarchy>')
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" + ET.tostring(hierarchy, 'unicode')

    def focused(self):
        return self.app + '/' + self.stack[-1][0] if self.stack else LAUNCHER

    def open(self, activity):
        self.stack.append([activity, copy.deepcopy(self.screens[activity])])
        self.draw()

    def launch(self, package, activity):
        if activity.startswith(package + '.'):
            activity = activity[len(package):]
        if package not in self.installed or package != self.app or activity not in self.screens:
            return False
        self.stack = []
        self.running = True
        self.open(activity)
        return True

    def back(self):
        if self.stack:
            self.stack.pop()
            self.draw()

    def click(self, node):
        target = node.get('target')
        if target == 'back':
            self.back()
        elif target in self.screens:
            self.open(target)
        else:
            self.draw()

    def find(self, xpath):
        if not self.stack:
            return []
        return self.stack[-1][1].findall('.' + xpath if xpath.startswith('/') else xpath)

    # adb shell commands
    def top(self, threads):
        cpu = self.cpu
        status = proc_status()
        lines = ['User %d%%, System 0%%, IOW 0%%, IRQ 0%%' % cpu, '']
        user = 'u0_a%d' % (self.installed.get(self.app, 10000) - 10000)
        if threads:
            lines.append('  PID   TID PR CPU% S     VSS     RSS PCY UID      Thread          Proc')
            if self.running:
                for thread in threading.enumerate():
                    lines.append('%5d %5d  0 %3d%% S %6sK %6sK  fg %-8s %-15s %s' % (
                        os.getpid(), thread.native_id, cpu, status['VmSize'], status['VmRSS'], user,
                        thread.name[:15].replace(' ', '_'), self.app))
        else:
            lines.append('  PID PR CPU% S  #THR     VSS     RSS PCY UID      Name')
            if self.running:
                lines.append('%5d  0 %3d%% S %5s %6sK %6sK  fg %-8s %s' % (
                    os.getpid(), cpu, status['Threads'], status['VmSize'], status['VmRSS'], user, self.app))
        return '\n'.join(lines) + '\n'

    def meminfo(self, package):
        if package != self.app or not self.running:
            return 'No process found for: %s\n' % package
        status = proc_status()
        uptime = int((time.time() - self.started) * 1000)
        return ('Applications Memory Usage (kB):\nUptime: %d Realtime: %d\n\n** MEMINFO in pid %d [%s] **\n'
                '                   Pss  Private  Private  Swapped     Heap     Heap     Heap\n'
                '                 Total    Dirty    Clean    Dirty     Size    Alloc     Free\n'
                '                ------   ------   ------   ------   ------   ------   ------\n'
                '        TOTAL %8s %8s %8s        0        0        0        0\n' % (
                    uptime, uptime, os.getpid(), package, status['VmRSS'], status['RssAnon'], status['RssFile']))

    def gfxinfo(self, package, reset):
        if package != self.app or not self.running:
            return 'No process found for: %s\n' % package
        frames = sorted(self.frames)
        janky = len([f for f in frames if f > 16])
        buckets = [next(b for b in BUCKETS if f <= b or b == BUCKETS[-1]) for f in frames]
        percentile = buckets[max(0, math.ceil(0.9 * len(buckets)) - 1)] if buckets else 0
        text = ('Applications Graphics Acceleration Info:\nUptime: %d Realtime: %d\n\n'
                '** Graphics info for pid %d [%s] **\n\nTotal frames rendered: %d\nJanky frames: %d (%.2f%%)\n'
                '90th percentile: %dms\nHISTOGRAM: %s\n' % (
                    (time.time() - self.started) * 1000, (time.time() - self.started) * 1000, os.getpid(), package,
                    len(frames), janky, 100.0 * janky / len(frames) if frames else 0, percentile,
                    ' '.join('%dms=%d' % (b, buckets.count(b)) for b in BUCKETS)))
        if reset:
            self.frames = []
        return text

    def netstats(self):
        lines = ['idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets']
        for index, (package, uid) in enumerate(sorted(self.installed.items())):
            mine = package == self.app
            lines.append('%d wlan0 0x0 %d 0 %d %d %d %d' % (index + 2, uid, self.rx if mine else 0,
                         self.rx_packets if mine else 0, self.tx if mine else 0, self.tx_packets if mine else 0))
        return '\n'.join(lines) + '\n'

    def getprop(self):
        with open('/proc/meminfo') as meminfo:
            ram = meminfo.readline().split()[1]
        props = {'ro.product.model': 'Mobile Clinic stand-in', 'ro.build.version.release': '6.0',
                 'ro.build.version.sdk': '23', 'ro.product.ram': ram + 'kB', 'ro.core_ctl_max_cpu': str(os.cpu_count()),
                 'persist.sys.timezone': time.tzname[0], 'dalvik.vm.heapsize': '512m'}
        return ''.join('[%s]: [%s]\n' % item for item in sorted(props.items()))

    def shell(self, argv):
        command = argv[0] if argv else ''
        if argv[:3] == ['top', '-n', '1']:
            return self.top('-t' in argv), 0
        if argv[:2] == ['dumpsys', 'meminfo']:
            return self.meminfo(argv[2]), 0
        if argv[:2] == ['dumpsys', 'gfxinfo']:
            return self.gfxinfo(argv[2], 'reset' in argv), 0
        if argv == ['dumpsys', 'package']:
            return 'Packages:\n' + ''.join('  Package [%s] (%x):\n    userId=%d\n    codePath=/data/app/%s-1\n' % (
                p, abs(hash(p)) % 0xfffffff, uid, p) for p, uid in sorted(self.installed.items())), 0
        if argv == ['dumpsys', 'activity', 'activities']:
            return ('ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)\n  mFocusedActivity: ActivityRecord{%x u0 %s t1}\n'
                    % (abs(hash(self.focused())) % 0xfffffff, self.focused())), 0
        if argv == ['cat', '/proc/net/xt_qtaguid/stats']:
            return self.netstats(), 0
        if argv == ['getprop']:
            return self.getprop(), 0
        if argv[:2] == ['am', 'start']:
            component = argv[-1]
            start = time.perf_counter()
            self.running = False
            started = self.launch(*component.split('/', 1))
            took = math.ceil((time.perf_counter() - start) * 1000)
            if not started:
                return 'Error type 3\nError: Activity class {%s} does not exist.\n' % component, 0
            return ('Stopping: %s\nStarting: Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] '
                    'cmp=%s }\nStatus: ok\nActivity: %s\nThisTime: %d\nTotalTime: %d\nWaitTime: %d\nComplete\n'
                    % (component.split('/')[0], component, self.focused(), took, took, took)), 0
        if command == 'screencap':
            self.sdcard[argv[-1]] = self.png
            return '', 0
        if command == 'screenrecord':
            self.sdcard[argv[-1]] = b'\x00\x00\x00\x18ftypmp42\x00\x00\x00\x00mp42isom'
            limit = int(argv[argv.index('--time-limit') + 1]) if '--time-limit' in argv else RECORD_SECONDS
            return limit, 0
        if command == 'rm':
            self.sdcard.pop(argv[-1], None)
            return '', 0
        return '/system/bin/sh: %s: not found\n' % command, 127

    def adb(self, args, cwd):
        if args[:1] == ['shell']:
            return self.shell(shlex.split(' '.join(args[1:])))
        if args[:1] == ['install']:
            apk = os.path.join(cwd, args[-1])
            if not os.path.isfile(apk):
                return 'adb: failed to stat %s: No such file or directory\n' % args[-1], 1
            badging = subprocess.run(['aapt', 'dump', 'badging', apk], capture_output=True, text=True)
            package = re.search(r"package: name='([^']+)'", badging.stdout)
            if not package:
                return 'Performing Streamed Install\nFailure [INSTALL_PARSE_FAILED_NOT_APK: %s]\n' % (
                    (badging.stderr.strip().splitlines() or ['not an APK'])[0]), 1
            self.installed.setdefault(package.group(1), 10001 + len(self.installed))
            return 'Performing Streamed Install\nSuccess\n', 0
        if args[:1] == ['uninstall']:
            if self.installed.pop(args[-1], None) is None:
                return 'Failure [DELETE_FAILED_INTERNAL_ERROR]\n', 1
            if args[-1] == self.app:
                self.running, self.stack = False, []
            return 'Success\n', 0
        if args[:1] == ['pull'] and len(args) >= 2:
            remote, local = args[1], os.path.join(cwd, args[2] if len(args) > 2 else '.')
            if remote not in self.sdcard:
                return "adb: error: failed to stat remote object '%s': No such file or directory\n" % remote, 1
            if os.path.isdir(local):
                local = os.path.join(local, os.path.basename(remote))
            with open(local, 'wb') as out:
                out.write(self.sdcard[remote])
            return '%s: 1 file pulled. (%d bytes)\n' % (remote, len(self.sdcard[remote])), 0
        return 'adb: unknown command %s\n' % ' '.join(args), 1


class Handler(BaseHTTPRequestHandler):
    device = None
    sessions = {}

    def log_message(self, *args):
        pass

    def reply(self, status, value):
        body = json.dumps({'value': value}).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        return len(body)

    def handle_request(self):
        length = int(self.headers.get('Content-Length') or 0)
        body = json.loads(self.rfile.read(length) or b'{}')
        device = self.device
        if self.path == '/adb':
            before = sum(os.times()[:2])
            if ' '.join(body['args']).startswith(('shell top', 'shell dumpsys meminfo')):
                time.sleep(1)       # a device takes about a second to sample
            with device.lock:
                device.cpu = round(100 * (sum(os.times()[:2]) - before))
                out, code = device.adb(body['args'], body['cwd'])
            if isinstance(out, int):      # screenrecord: records until its time limit
                time.sleep(out)
                out = ''
            return self.reply(200, {'out': out, 'code': code})
        match = re.match(r'/wd/hub/session(?:/([^/]+))?(/.*)?$', self.path)
        if not match:
            return self.unknown()
        sid, rest = match.group(1), match.group(2) or ''
        with device.lock:
            device.rx += length + len(self.requestline) + len(str(self.headers))
            device.rx_packets += 1
            sent = self.appium(device, body, sid, rest)
            device.tx += sent or 0
            device.tx_packets += 1

    def appium(self, device, body, sid, rest):
        command = (self.command, rest)
        if command == ('POST', '') and sid is None:
            caps = dict(body.get('desiredCapabilities') or {})
            w3c = body.get('capabilities') or {}
            for key, value in list(w3c.get('alwaysMatch', {}).items()) + [
                    item for first in w3c.get('firstMatch', [{}]) for item in first.items()]:
                caps.setdefault(key.replace('appium:', ''), value)
            if not device.launch(caps.get('appPackage', ''), caps.get('appActivity', '')):
                return self.reply(500, {'error': 'session not created',
                                        'message': 'Cannot start %s/%s' % (caps.get('appPackage'), caps.get('appActivity'))})
            sid = str(uuid.uuid4())
            self.sessions[sid] = {}
            caps['platformName'] = 'Android'
            return self.reply(200, {'sessionId': sid, 'capabilities': caps})
        if sid not in self.sessions:
            return self.reply(404, {'error': 'invalid session id', 'message': 'No session %s' % sid})
        elements = self.sessions[sid]
        if command == ('DELETE', ''):
            del self.sessions[sid]
            return self.reply(200, None)
        if command == ('GET', '/appium/device/current_activity'):
            return self.reply(200, device.focused().split('/', 1)[1])
        if command == ('GET', '/source'):
            return self.reply(200, device.source())
        if command in (('POST', '/elements'), ('POST', '/element')):
            try:
                found = device.find(body['value'])
            except SyntaxError as error:
                return self.reply(400, {'error': 'invalid selector', 'message': str(error)})
            ids = []
            for node in found:
                eid = str(uuid.uuid4())
                elements[eid] = node
                ids.append({'element-6066-11e4-a52e-4f735466cecf': eid, 'ELEMENT': eid})
            if rest == '/elements':
                return self.reply(200, ids)
            if not ids:
                return self.reply(404, {'error': 'no such element', 'message': 'No element for %s' % body['value']})
            return self.reply(200, ids[0])
        element = re.match(r'/element/([^/]+)/(click|value)$', rest)
        if self.command == 'POST' and element:
            node = elements.get(element.group(1))
            if node is None:
                return self.reply(404, {'error': 'no such element', 'message': 'Unknown element'})
            if element.group(2) == 'click':
                device.click(node)
            else:
                node.set('text', body.get('text') or ''.join(body.get('value', [])))
                device.draw()
            return self.reply(200, None)
        if command == ('POST', '/back'):
            device.back()
            return self.reply(200, None)
        if command == ('POST', '/appium/app/close'):
            device.running, device.stack = False, []
            return self.reply(200, None)
        return self.unknown()

    def unknown(self):
        sys.stderr.write('device stand-in: unhandled request %s %s\n' % (self.command, self.path))
        return self.reply(404, {'error': 'unknown command', 'message': '%s %s' % (self.command, self.path)})

    do_GET = do_POST = do_DELETE = handle_request


if __name__ == '__main__':
    Handler.device = Device(sys.argv[1])
    for port in (int(os.environ.get('ANDROID_ADB_SERVER_PORT', '5037')), 4723):
        server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('device stand-in ready: package %s, screens %s' % (Handler.device.app, ', '.join(Handler.device.screens)),
          flush=True)
    threading.Event().wait()
