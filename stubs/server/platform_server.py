#!/usr/bin/env python3
"""Stand-in for the content platform and the entitlement (sign-in) server, which can't be had here.

One small server on this machine; every answer is computed from the data folder and the request:
  POST /api/v2/project            the project with its collection styles, collections and content items
  POST /api/v2/applications       the projects of the signed-in reviewer whose owner is `filter`
  POST /api/v2/login              the reviewer sign-in: an admin API key for a known reviewer
  POST /api/v2/analytics          analytics data, checked and appended to out/analytics.jsonl
  POST /api/v2/report-a-problem   a problem report, checked and appended to out/reports.jsonl
  GET  /files/...                 covers and other files of the data folder
  GET  /content/NAME.zip          the downloadable content of an item, zipped from files/content/NAME
  GET|POST /entitlements/PROJECT?do=signin_form|signin|signin_succeeded|signin_error
Usage: platform_server.py [port] (default 8086)
"""
import hashlib
import html
import io
import json
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
OUT = os.path.join(HERE, 'out')
SECRET = 'stand-in'


def load():
    with open(os.path.join(DATA, 'platform.json')) as f:
        return json.load(f)


def digest(*parts):
    return hashlib.sha256('|'.join((SECRET,) + parts).encode()).hexdigest()[:32]


def zipped(name):
    folder = os.path.join(DATA, 'files', 'content', name)
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, 'w', zipfile.ZIP_DEFLATED) as archive:
        for root, _, files in sorted(os.walk(folder)):
            for file in sorted(files):
                path = os.path.join(root, file)
                archive.write(path, os.path.relpath(path, folder))
    return buffer.getvalue()


class Handler(BaseHTTPRequestHandler):

    def base(self):
        return 'http://' + self.headers.get('Host', 'localhost')

    def answer(self, status, body, content_type='application/json'):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def params(self):
        query = {k: v[-1] for k, v in parse_qs(urlparse(self.path).query).items()}
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length).decode() if length else ''
        if self.headers.get('Content-Type', '').startswith('application/json'):
            return query, json.loads(raw or '{}')
        query.update({k: v[-1] for k, v in parse_qs(raw).items()})
        return query, None

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        path = urlparse(self.path).path
        try:
            params, body = self.params()
            if path.startswith('/files/'):
                return self.file(path[len('/files/'):])
            if path.startswith('/content/') and path.endswith('.zip'):
                name = os.path.basename(path)[:-4]
                if os.path.isdir(os.path.join(DATA, 'files', 'content', name)):
                    return self.answer(200, zipped(name), 'application/zip')
                return self.answer(404, {'error': 'Unknown content'})
            if path.startswith('/entitlements/'):
                return self.entitlements(path.split('/')[2], params)
            action = path.rstrip('/').split('/')[-1]
            handler = getattr(self, 'api_' + action.replace('-', '_'), None)
            if handler is None:
                return self.answer(404, {'error': 'Unknown action ' + action})
            handler(params, body)
        except Exception as error:  # a broken request gets its error back
            self.answer(400, {'error': str(error)})

    def file(self, relative):
        path = os.path.normpath(os.path.join(DATA, 'files', relative))
        if not path.startswith(os.path.join(DATA, 'files')) or not os.path.isfile(path):
            return self.answer(404, {'error': 'Not found'})
        kind = {'.png': 'image/png', '.pdf': 'application/pdf', '.json': 'application/json'}.get(os.path.splitext(path)[1], 'application/octet-stream')
        with open(path, 'rb') as f:
            self.answer(200, f.read(), kind)

    # ----- platform -----

    def api_project(self, params, body):
        data = load()
        project_id = params.get('project_id', '')
        project = next((p for p in data['projects'] if p['id'] == project_id), None)
        if project is None:
            return self.answer(404, {'error': 'Unknown project: ' + project_id})
        project = dict(project, name=project['title'], entitlementsUrl=self.base() + '/entitlements/' + project_id)
        collections = [c for c in data['collections'] if c['projectId'] == project_id]
        collection_ids = {c['id'] for c in collections}
        style_ids = {c['collectionStyleId'] for c in collections} | {project['searchCellStyleId'], project['searchCollectionStyleId']}
        items = []
        for index, item in enumerate(i for i in data['contentItems'] if i['collectionId'] in collection_ids):
            item = dict(item, projectId=project_id, sortOrder=index)
            cover = self.base() + '/files/covers/' + item['id'] + '.png'
            item.update(coverImageUrl=cover, tocImageUrl=cover)
            content = item.pop('content', None)
            if content:
                item.update(contentUrl=self.base() + '/content/' + content + '.zip', contentSize=len(zipped(content)))
            items.append(item)
        self.answer(200, {'project': project, 'collectionStyles': [s for s in data['collectionStyles'] if s['id'] in style_ids],
                          'collections': collections, 'contentItems': items})

    def reviewer(self, username):
        return next((u for u in load()['users'] if u['username'] == username and u['role'] == 'reviewer'), None)

    def api_login(self, params, body):
        user = self.reviewer(params.get('username', ''))
        if user is None or user['password'] != params.get('password'):
            return self.answer(401, {'error': 'Wrong username or password'})
        self.answer(200, {'username': user['username'], 'owner': user['owner'], 'admin_api_key': digest('admin', user['username'])})

    def api_applications(self, params, body):
        user = self.reviewer(params.get('username', ''))
        if user is None or params.get('admin_api_key') != digest('admin', user['username']):
            return self.answer(403, {'error': 'Not signed in'})
        owner = params.get('filter', '')
        projects = [dict(p) for p in load()['projects'] if p['owner'] == owner and owner == user['owner']]
        self.answer(200, projects)

    def keep(self, name, record):
        os.makedirs(OUT, exist_ok=True)
        with open(os.path.join(OUT, name), 'a') as f:
            f.write(json.dumps(record) + '\n')

    def api_analytics(self, params, body):
        data = (body or {}).get('analyticsData')
        if not isinstance(data, dict) or not body.get('appKey'):
            return self.answer(400, {'error': 'analyticsData and appKey are required'})
        self.keep('analytics.jsonl', body)
        self.answer(200, {})

    def api_report_a_problem(self, params, body):
        if '@' not in params.get('email', '') or not params.get('report_text'):
            return self.answer(400, {'error': 'A valid email address and a description are required'})
        self.keep('reports.jsonl', params)
        self.answer(200, {})

    # ----- entitlements -----

    def page(self, title, content):
        self.answer(200, '<html><head><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
                    % (html.escape(title), html.escape(title), content), 'text/html')

    def entitlements(self, project_id, params):
        action = params.get('do', 'signin_form')
        users = [u for u in load()['users'] if project_id in u.get('projects', [])]
        signed_in = next((u for u in users if digest('token', u['username'], project_id) == params.get('token')), None)
        if action == 'signin':
            user = next((u for u in users if u['username'] == params.get('username') and u['password'] == params.get('password')), None)
            if user is None:
                return self.answer(200, {'error': 'Wrong email address or password'})
            return self.answer(200, {'token': digest('token', user['username'], project_id)})
        if action == 'signin_succeeded' and signed_in:
            return self.page('Signed in', '<p>Welcome, %s.</p><a href="tp-close://">Close</a>' % html.escape(signed_in['username']))
        if action == 'signin_error':
            return self.page('Sign in failed', '<p>%s</p><a href="tp-entitlements-signin://">Try again</a>'
                             % html.escape(params.get('error', '')))
        if signed_in:
            return self.page('Account', '<p>Signed in as %s.</p><a href="tp-entitlements-clear-token://">Sign out</a> '
                             '<a href="tp-close://">Close</a>' % html.escape(signed_in['username']))
        self.page('Sign in', '<form method="get" action="/entitlements/%s"><input type="hidden" name="do" value="signin">'
                  '<input name="username"><input name="password" type="password"><button>Sign in</button></form>'
                  '<a href="tp-close://">Close</a>' % html.escape(project_id))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8086
    print('Platform stand-in on http://localhost:%d' % port, flush=True)
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
