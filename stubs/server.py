#!/usr/bin/env python3
"""Stand-in for the app's backend (net/NetUtil, base IF_PRE) and for the OSS bucket that
NetUtil.uploadFile writes to. The real ones can't be had here, so this is a small HTTP server on
this machine (Python 3 standard library only) that keeps its state in <dir>/state.json and the
uploaded files under <dir>/oss/, and computes every answer from the request.

It answers as a billing backend that was never paid: orders are created unpaid and nothing here
marks one paid, so users are not VIP. Only test code may mark an order paid (by setting "paid" and
"paidAt" on an order in state.json); a user is VIP while the months of their paid orders last.
There is no SMS gateway: the verify code is printed here (and stored in state.json).

    python3 stubs/server.py [port] [dir]      (defaults: 8765, target/backend)

Point the app at it with -Dsafebox.api=http://127.0.0.1:<port>/api/ and
-Dsafebox.oss=http://127.0.0.1:<port> (Java system properties read by net/Net and NetUtil).
"""
import hashlib
import json
import os
import random
import re
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
DIR = sys.argv[2] if len(sys.argv) > 2 else 'target/backend'
STATE = os.path.join(DIR, 'state.json')
CODE_TTL = 300
TOKEN_TTL = 3600
MONTH = 30 * 24 * 3600


def load():
    if os.path.exists(STATE):
        with open(STATE, encoding='utf-8') as f:
            return json.load(f)
    return {'users': [], 'codes': {}, 'orders': [], 'feedbacks': [], 'tokens': []}


def save(state):
    os.makedirs(DIR, exist_ok=True)
    with open(STATE + '.tmp', 'w', encoding='utf-8') as f:
        json.dump(state, f, ensure_ascii=False, indent=1)
    os.replace(STATE + '.tmp', STATE)


def packages():
    with open(os.path.join(HERE, 'sell_packages.json'), encoding='utf-8') as f:
        return json.load(f)


def fail(code, msg):
    return {'resultCode': code, 'resultMsg': msg}


def find_user(state, uid):
    return next((u for u in state['users'] if str(u['id']) == str(uid)), None)


def public(state, user):
    """The user as the app maps it (obj/User); VIP comes from the user's paid orders."""
    end = 0
    for o in sorted((o for o in state['orders'] if o['userId'] == str(user['id']) and o.get('paid')),
                    key=lambda o: o['paidAt']):
        end = max(end, o['paidAt']) + o['months'] * MONTH
    vip = end > time.time()
    return {'id': str(user['id']), 'phoneNumber': user['phoneNumber'], 'countryCode': user['countryCode'],
            'vip': vip, 'vipExpireDate': time.strftime('%Y-%m-%d', time.localtime(end)) if vip else '',
            'registerUuid': user['registerUuid']}


def sign(*parts):
    return hashlib.sha256('&'.join(str(p) for p in parts).encode()).hexdigest()


def send_code(state, cc, tel):
    if not re.fullmatch(r'\d{5,15}', tel):
        return fail(1000, '手机号格式错误')
    code = '%04d' % random.randrange(10000)
    state['codes'][tel] = {'code': code, 'at': time.time()}
    print('SMS to %s (country %s): %s' % (tel, cc, code), flush=True)
    return {'resultCode': 0, 'obj': {'code': code}}


def login_by_sms(state, body):
    phone, cc = body.get('phoneNumber', ''), body.get('countryCode')
    tel = phone[len('+%s' % cc):] if phone.startswith('+%s' % cc) else phone.lstrip('+')
    sent = state['codes'].get(tel)
    if not sent or sent['code'] != body.get('code') or time.time() - sent['at'] > CODE_TTL:
        return fail(1001, '验证码错误')
    del state['codes'][tel]
    user = next((u for u in state['users'] if u['phoneNumber'] == phone), None)
    if user is None:
        user = {'id': max([u['id'] for u in state['users']] + [10000]) + 1, 'phoneNumber': phone,
                'countryCode': cc, 'regChannel': body.get('regChannel'),
                'regSubChannel': body.get('regSubChannel'), 'createdAt': int(time.time())}
        state['users'].append(user)
    user.update(registerUuid=body.get('registerUuid', ''), loginChannel=body.get('loginChannel'),
                loginSubChannel=body.get('loginSubChannel'), deviceModel=body.get('deviceModel'),
                clientVersion=body.get('clientVersion'), lastLogin=int(time.time()))
    return {'resultCode': 0, 'obj': public(state, user)}


def create_order(state, body):
    user = find_user(state, body.get('userId'))
    pkg = next((p for p in packages() if p['id'] == body.get('sellPackageId')), None)
    channel = body.get('channel')
    if user is None:
        return fail(1003, '用户不存在')
    if pkg is None or pkg['monthDuration'] <= 0 or pkg['payAmount'] <= 0:
        return fail(1005, '套餐不存在')
    if channel not in ('ALIPAY', 'WX'):
        return fail(1006, '不支持的支付方式')
    now = int(time.time())
    order = {'id': 'SB%d%04d' % (now, len(state['orders']) + 1), 'userId': str(user['id']),
             'sellPackageId': pkg['id'], 'channel': channel, 'amount': pkg['payAmount'],
             'months': pkg['monthDuration'], 'orderFrom': body.get('orderFrom', ''), 'createdAt': now,
             'paid': False}
    state['orders'].append(order)
    if channel == 'ALIPAY':
        fields = 'app_id=standin&method=alipay.trade.app.pay&out_trade_no=%s&total_amount=%d.00&subject=%d个月会员' % (
            order['id'], pkg['payAmount'], pkg['monthDuration'])
        param = fields + '&sign=' + sign(fields)
    else:
        param = {'appid': 'standin', 'partnerid': 'standin', 'prepayid': 'wx' + order['id'],
                 'noncestr': uuid.uuid4().hex, 'timestamp': str(now), 'package': 'Sign=WXPay'}
        param['sign'] = sign(*sorted('%s=%s' % kv for kv in param.items())).upper()
    return {'resultCode': 0, 'orderId': order['id'], channel: param}


def handle(state, method, path, body):
    """The backend's API: returns the JSON answer, or None for an unknown path."""
    p = path.split('/')
    if method == 'GET' and len(p) == 5 and p[:2] == ['verify-sms-codes', 'get']:
        return send_code(state, p[2], p[3])
    if method == 'POST' and path == 'users/loginBySMS':
        return login_by_sms(state, body)
    if method == 'POST' and path in ('users/loginUser', 'users/createAndUpd'):
        user = find_user(state, body.get('id'))
        if user is None:
            return fail(1003, '用户不存在')
        if path == 'users/createAndUpd':
            # Kept in the form loginBySMS gets ("+" + country code + number), with the user's code.
            phone = body.get('phoneNumber', user['phoneNumber'])
            user['phoneNumber'] = phone if phone.startswith('+') else '+%s%s' % (user['countryCode'], phone)
        return public(state, user)
    if method == 'GET' and path.startswith('sell-package-renews/list/getSellNormal/'):
        if find_user(state, p[-1]) is None:
            return fail(1003, '用户不存在')
        return {'resultCode': 0, 'obj': packages()}
    if method == 'POST' and path == 'orders/pay':
        return create_order(state, body)
    if method == 'POST' and len(p) == 4 and p[:2] == ['users', 'logout']:
        user = find_user(state, p[2])
        if user is None or not user['registerUuid'] or user['registerUuid'] != p[3]:
            return fail(1002, '登录已失效')
        user['registerUuid'] = ''
        return {'resultCode': 0}
    if method == 'POST' and path == 'user-feedbacks':
        uid = (body.get('user') or {}).get('id')
        if find_user(state, uid) is None:
            return fail(1003, '用户不存在')
        if not str(body.get('content', '')).strip():
            return fail(1004, '反馈内容为空')
        record = {'id': len(state['feedbacks']) + 1, 'content': body['content'],
                  'imgUrl': body.get('imgUrl', ''), 'user': {'id': uid}, 'createdAt': int(time.time())}
        state['feedbacks'].append(record)
        return record
    if method == 'GET' and path == 'sys-params/cloudUploadToken':
        token = {'accessKeyId': 'STS.' + uuid.uuid4().hex[:16], 'accessKeySecret': uuid.uuid4().hex,
                 'securityToken': uuid.uuid4().hex + uuid.uuid4().hex,
                 'expiration': time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime(time.time() + TOKEN_TTL))}
        state['tokens'].append(token)
        return token
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, data, headers=()):
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header('Content-Type', 'application/json;charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def api(self, method):
        raw = self.body()
        path = unquote(self.path.split('?')[0])
        if not path.startswith('/api/'):
            return self.answer(404, b'{}')
        try:
            body = json.loads(raw.decode('utf-8')) if raw.strip() else {}
        except ValueError:
            return self.answer(400, json.dumps(fail(400, '请求格式错误')).encode())
        state = load()
        result = handle(state, method, path[len('/api/'):], body)
        if result is None:
            return self.answer(404, json.dumps(fail(404, '无此接口')).encode())
        save(state)
        self.answer(200, json.dumps(result, ensure_ascii=False).encode('utf-8'))

    def do_GET(self):
        self.api('GET')

    def do_POST(self):
        self.api('POST')

    def do_PUT(self):
        """OSS PutObject: needs an unexpired security token that this server handed out."""
        data = self.body()
        state = load()
        token = next((t for t in state['tokens'] if t['securityToken'] == self.headers.get('x-oss-security-token')), None)
        now = time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())
        if token is None or token['expiration'] <= now or \
                not (self.headers.get('Authorization') or '').startswith('OSS %s:' % token['accessKeyId']):
            xml = b'<?xml version="1.0" encoding="UTF-8"?><Error><Code>InvalidAccessKeyId</Code>' \
                  b'<Message>token missing or expired</Message></Error>'
            return self.answer(403, xml, [('x-oss-request-id', uuid.uuid4().hex)])
        key = os.path.normpath(unquote(self.path.split('?')[0])).lstrip('/')
        if key.startswith('..'):
            return self.answer(400, b'')
        target = os.path.join(DIR, 'oss', key)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, 'wb') as f:
            f.write(data)
        self.answer(200, b'', [('ETag', '"%s"' % hashlib.md5(data).hexdigest().upper()),
                               ('x-oss-request-id', uuid.uuid4().hex)])


if __name__ == '__main__':
    server = HTTPServer(('127.0.0.1', PORT), Handler)
    print('backend stand-in on http://127.0.0.1:%d/api/, state in %s' % (server.server_port, STATE), flush=True)
    server.serve_forever()
