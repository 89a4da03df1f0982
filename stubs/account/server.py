#!/usr/bin/env python3
"""Stand-in of the account (sign-in) server, started by .ci/run: python3 server.py PORT USER:PASSWORD,
listening on 127.0.0.1:PORT (backlog.nulabAccount in application.conf). Its accounts and apps
space are the fixed ones below; state (codes, links) lives in memory.

  GET  /status                            200 "OK"
  GET  /oauth/authorize?response_type=code&client_id&redirect_uri&state
                                          signs in alice (no login page) and redirects to
                                          redirect_uri with code and state
  POST /oauth/token                       grant_type=authorization_code, client_id, client_secret
                                          (md5 hex of client_id), redirect_uri and code as issued:
                                          200 {access_token, token_type, nulab_id, unique_id, name,
                                          email}, and the account is linked to the client; else 400
                                          {"error": ...}
The API, with Basic credentials USER:PASSWORD (else 401):
  GET    /api/spaces/{key}                     the apps space: name, members, groups
  GET    /api/accounts/{nulabId}               an account
  DELETE /api/oauth/clients/{clientId}                    unregisters the client (404 if unknown)
  DELETE /api/oauth/clients/{clientId}/accounts/{nulabId} unlinks the account (404 if not linked)
"""
import base64
import hashlib
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

PORT, CREDENTIALS = int(sys.argv[1]), sys.argv[2]


def account(nulab_id, unique_id, name):
    return {'nulabId': nulab_id, 'uniqueId': unique_id, 'name': name, 'email': unique_id + '@example.test'}


ACCOUNTS = {a['nulabId']: a for a in (account('N-alice', 'alice', 'Alice'), account('N-bob', 'bob', 'Bob'))}
SIGNED_IN = 'N-alice'
SPACES = {'apps': {
    'name': 'Apps space',
    'members': [{'role': 'admin', 'invitationNulabId': None, 'inviting': False, 'account': ACCOUNTS['N-alice']},
                {'role': 'member', 'invitationNulabId': 'N-alice', 'inviting': True, 'account': ACCOUNTS['N-bob']}],
    'groups': [{'key': 'dev', 'name': 'Developers', 'autoSelect': True, 'membersJoinable': True,
                'guestsJoinable': False,
                'members': [{'role': 'owner', 'invitationNulabId': None, 'account': ACCOUNTS['N-alice']}]}]}}
codes = {}    # code -> (client_id, redirect_uri, nulab_id)
clients = {}  # client_id -> set of linked nulab ids


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None, headers=()):
        data = b'' if body is None else (body if isinstance(body, str) else json.dumps(body)).encode('utf-8')
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        if body is not None:
            self.send_header('Content-Type', 'text/plain' if isinstance(body, str) else 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        expected = 'Basic ' + base64.b64encode(CREDENTIALS.encode()).decode()
        if self.headers.get('Authorization') == expected:
            return True
        self.answer(401, 'credentials needed', [('WWW-Authenticate', 'Basic realm="api"')])
        return False

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip('/').split('/')
        if url.path == '/status':
            return self.answer(200, 'OK')
        if url.path == '/oauth/authorize':
            if q.get('response_type') != 'code' or not q.get('client_id') or not q.get('redirect_uri'):
                return self.answer(400, 'bad authorization request')
            code = secrets.token_hex(8)
            codes[code] = (q['client_id'], q['redirect_uri'], SIGNED_IN)
            sep = '&' if '?' in q['redirect_uri'] else '?'
            target = q['redirect_uri'] + sep + urlencode({'code': code, 'state': q.get('state', '')})
            return self.answer(302, None, [('Location', target)])
        if parts[0] != 'api':
            return self.answer(404, 'not found')
        if not self.authorized():
            return
        if len(parts) == 3 and parts[1] == 'spaces' and parts[2] in SPACES:
            return self.answer(200, SPACES[parts[2]])
        if len(parts) == 3 and parts[1] == 'accounts' and parts[2] in ACCOUNTS:
            return self.answer(200, ACCOUNTS[parts[2]])
        self.answer(404, {'error': 'not found'})

    def do_POST(self):
        if self.path != '/oauth/token':
            return self.answer(404, 'not found')
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()).items()}
        client_id = form.get('client_id', '')
        issued = codes.pop(form.get('code', ''), None)
        if form.get('grant_type') != 'authorization_code':
            return self.answer(400, {'error': 'unsupported_grant_type'})
        if form.get('client_secret') != hashlib.md5(client_id.encode()).hexdigest():
            return self.answer(400, {'error': 'invalid_client'})
        if issued is None or issued[:2] != (client_id, form.get('redirect_uri')):
            return self.answer(400, {'error': 'invalid_grant'})
        a = ACCOUNTS[issued[2]]
        clients.setdefault(client_id, set()).add(a['nulabId'])
        self.answer(200, {'access_token': secrets.token_hex(16), 'token_type': 'bearer', 'nulab_id': a['nulabId'],
                          'unique_id': a['uniqueId'], 'name': a['name'], 'email': a['email']})

    def do_DELETE(self):
        parts = self.path.strip('/').split('/')
        if parts[:3] != ['api', 'oauth', 'clients']:
            return self.answer(404, 'not found')
        if not self.authorized():
            return
        if len(parts) == 4 and parts[3] in clients:
            del clients[parts[3]]
            return self.answer(204)
        if len(parts) == 6 and parts[4] == 'accounts' and parts[5] in clients.get(parts[3], ()):
            clients[parts[3]].discard(parts[5])
            return self.answer(204)
        self.answer(404, {'error': 'not found'})

    def log_message(self, *args):
        pass


ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
