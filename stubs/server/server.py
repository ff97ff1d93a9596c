#!/usr/bin/env python3
"""Stand-in for the DRADAVIA server, which commands the phones and is not rebuilt here: just the
three RPC functions the app calls under /rest/v1/rpc/ and the /dradavia.apk download, on this
machine. Usage: server.py FILE.json (example.json beside it). The file, read again on each call,
gives the apikey, the set-up codes with device names, the policy, the commands, the apk to serve
(a path from the folder the server runs in) and the port. Each call and report is printed."""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

devices = {}  # device key -> {"name": ..., "done": ids of the commands it has reported}


def conf():
    with open(sys.argv[1]) as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body=None, kind='application/json'):
        data = body if isinstance(body, bytes) else b'' if body is None else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split('?')[0] != '/dradavia.apk':
            return self.reply(404, {'message': 'Not found'})
        try:
            with open(conf()['apk'], 'rb') as f:
                data = f.read()
        except OSError:
            print('download: no apk', flush=True)
            return self.reply(404, {'message': 'No apk'})
        print('download:', len(data), 'bytes', flush=True)
        self.reply(200, data, 'application/vnd.android.package-archive')

    def do_POST(self):
        c = conf()
        fn = self.path.split('/rest/v1/rpc/')[-1]
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        print(fn + ':', json.dumps(body), flush=True)
        if self.headers.get('apikey') != c['key']:
            return self.reply(401, {'message': 'Invalid API key'})
        if fn == 'dradavia_device_enrol':
            if body.get('p_code') not in c['codes']:
                return self.reply(400, {'message': 'Unknown set-up code'})
            key = secrets.token_hex(16)
            devices[key] = {'name': c['codes'][body['p_code']], 'done': set()}
            return self.reply(200, {'device_key': key})
        device = devices.get(body.get('p_key'))
        if fn == 'dradavia_device_checkin':
            if device is None:
                return self.reply(200, {'unknown': True})
            todo = [cmd for cmd in c['commands'] if cmd['id'] not in device['done']]
            return self.reply(200, {'name': device['name'], 'policy': c['policy'], 'commands': todo})
        if fn == 'dradavia_device_done':
            if device is None:
                return self.reply(400, {'message': 'Unknown device'})
            device['done'].add(body.get('p_command'))
            return self.reply(200)
        self.reply(404, {'message': 'No function ' + fn})


ThreadingHTTPServer(('localhost', conf()['port']), Handler).serve_forever()
