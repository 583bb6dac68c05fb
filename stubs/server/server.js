// Stand-in for the Allafen backend, the server the app names as 203.0.113.10 (the real one can't be
// had): the HTTP API on port 9000 (/api/..., uploaded media under /media/, the ping /api/ping),
// the socket.io chat server on 9001 and the customer-service REST on 8080. State lives in memory.
//
//   cd stubs/server && npm ci && node server.js [--host=H] [--http-port=P] [--socket-port=P] [--cs-port=P]
//   (or HOST, HTTP_PORT, SOCKET_PORT, CS_PORT in the environment; defaults 127.0.0.1, 9000, 9001, 8080)
//
// Users are keyed by msisdn ("+<country code><number>"). Timestamps are epoch milliseconds as strings.
//
// HTTP (form fields unless marked JSON; replies are JSON)
//   POST /api/Login  msisdn, DeviceId, ... -> {errNum:"0", profilePic, status, name, code}; status and
//        name are Base64. It registers the number and remembers DeviceId (see getHeartbeat).
//        code: the SMS verification code, made at the first Login and kept (same code on every Login)
//        until VerifyMsisdn accepts it; it is also printed on the console. No SMS is sent.
//        password (optional): the number's customer-service member password (see loginCustomer).
//   POST /api/VerifyMsisdn  msisdn, code -> {errNum:"0", msisdn} | {errNum:"1", errMsg}
//   POST /api/GetMessages  msg_to -> {data:[{from,type,payload,timestamp,id,docId,dataSize,thumbnail}]}
//        messages kept while msg_to was offline; each is dropped when msg_to sends its messageAck.
//   POST /api/GetMessageAcks  from -> {data:[{to,doc_id,status,msgId}]} acks kept while `from` was
//        offline; each is dropped when `from` confirms it (doubleTick with msgId, see below).
//   POST /api/chat/updateProfile  Nickname, Mobile (no "+"), Status
//        -> {errNum:"0", qr, userID, Nickname, Mobile, Status}; qr and userID are made once per user
//        (the app keeps them with setCurrentUserQr/setCurrentUserUniqueId); the new status is sent to
//        everyone online as broadCastProfile.
//   POST /api/UpdateStatus  msisdn, Status -> {errNum:"0", Status}; sent to everyone online as
//        broadCastProfile (errNum "1" for an unknown number).
//   GET  /api/chat/getFriends/<qr> -> {_myFriends:[{Nickname, Mobile, Status, userID}]}
//   POST /api/{chat|allafen}/updateFriendsWithID  qr, userID, isDeleted
//   POST /api/allafen/updateFriendsWithQR  qr, friendqr, isDeleted
//        -> {_myFriends:[...]} the owner of qr's friends after the change; [] when the userID/friendqr
//        names no other registered user.
//   POST /api/upload  multipart, one file part (its file name is kept)
//        -> {errNum:"0", url:"http://<host the request came to>/media/<name>", name, size}
//   GET|HEAD /media/<name> the uploaded file. POST /api/deleteImage JSON {ImageName} -> {errNum, ImageName}
//   GET|HEAD /api/ping -> 200 {time} (the connectivity ping)
//   POST JSON /api/participant {register, date} -> {Message}
//   POST JSON /api/allafen/donation/participate {register, date} -> {results:"OK"|"FAILED", message}
//   POST JSON /api/allafen/donation/reguestHelp {applicationNo, fullname, nationality, icNumber}
//        -> {results, message}; each phone numbers its own requests (from 1234), so numbers repeat
//        across phones and every request is kept.
//   POST JSON /api/allafen/donation/donate {msisdn, amount, date, donateTo} -> {Message}
//   :8080 GET /pgchat/services/rest/loginCustomer?username=U&password=P -> {status:"OK", username, msisdn}
//        when U is a registered number (with or without "+") or nickname and P its Login's password,
//        else {status:"ERROR"}.
//   :8080 GET conversation?tag=T&userId=U, POST JSON question?tag=T&userId=U {userId, userType, message,
//        imageUpload?} (the app's QuestionItem), POST JSON answer?tag=T&userId=U {message} (an admin's
//        answer to member U) under /pgchat/services/rest/ -> {items:[{id, userId, userType, message,
//        imageUpload, dateCreated}]}, member U's whole conversation on tag T ("country/company/topic").
//
// Socket.io (event names as in ServerEvents). A socket is the user named by the `from` (a string) of
// what it emits; the last socket to name a number gets that number's events, unless getHeartbeat
// told that socket err 2 for the number (a device logged out stays so until a heartbeat with err 0).
//   sendMessageToServer {from, to, id, toDocId (or doc_id), type, payload, dataSize?, thumbnail?}
//        -> sender: getMessageResponseFromServer {deliver:1, id, doc_id, to, timestamp}
//        -> `to`: sendMessageToServer {from, to, type, payload, timestamp, id, doc_id, dataSize, thumbnail}
//           or, when `to` is offline, kept for GetMessages.
//   messageAck {from, to, msgIds:[...], doc_id, status} (and doubleTick with msgIds): a tick from the
//        receiver; sent to `to` as doubleTick {from, to, msgIds, doc_id, status}, or kept for
//        GetMessageAcks. doubleTick {from, to, msgId, status} (the app's echo of a tick) confirms it.
//   getHeartbeat {from, status, DeviceId|deviceId, ...} -> {err, from}: err 2 (forced logout) when
//        DeviceId is not the one of the number's latest Login (another device took it over), else 0.
//   changeSt {from, status} ("1" online, "0" offline; disconnect counts as "0") -> every other user
//        online gets changeOnlineStatus {from, status, timestamp}.
//   typing {from, to} -> relayed to `to`.
//   getCurrentTimeStatus {from, to} -> asker: {from: to, to: from, status: "1"|"0", timestamp (last change)}
//   broadCastProfile {from, Status?, ProfilePic?} -> stored; every other user online gets
//        broadCastProfile [{msidn, Status, ProfilePic}]
//   updatedUserDetails {from: [numbers]} -> asker: updatedUserDetails [{msidn, Status, ProfilePic}, ...]
//        for the registered ones.
//   Calls, relayed to the user named in `to` on the same event, payload unchanged:
//     initiateCall {from, to, call_id, callType} adds a live call; callEvent {from, to, call_id,
//     status: "Accept"|"Reject"} ("Reject" ends it); callEnd {from, to, call_id} ends it.
//     checkLiveCall {from} -> asker: checkLiveCall = the initiateCall payload of the live call that
//     involves `from`, plus live:1; or {from, live:0}.
//   group: requests the app emits, by groupType; each change goes to every member (err 1 to the one
//     who asked, err 0 to the others; members offline get it later, see 13):
//     10 create {from, groupName, groupMembers:[numbers], profilePic?, groupId?} (groupId defaults to
//        "G"+timestamp; the creator is the admin and a member) -> members online: type 1 {groupId,
//        groupName, profilePic, createdBy, admin, groupMembers, timeStamp, mess, err}; members
//        offline: type 10 (same, without mess). A type 10 naming a known groupId (the app's echo of a
//        type 10) is a receipt: nothing is done.
//     9 (or no groupType) message {from, to: groupId, id, toDocId|doc_id, type, payload, dataSize?,
//        thumbnail?} -> sender: type 9 err 1 {id, doc_id, groupId}; other members: type 9 err 0
//        {to: groupId, groupName, from, type, payload, timestamp, id, dataSize, thumbnail}
//     5 add {from, groupId, memNum} -> members: type 5 {groupId, groupName, memNum, mess, timeStamp,
//        newMemTym}; the new member: type 10 (the group) then type 16 {..., timeStamp2, profilePic}
//     6 subject {from, groupId, groupName}; 2 picture {from, groupId, profilePic}; 7 make admin
//        {from, groupId, memNum} (reply carries admin:[...]); 4 remove {from, groupId, memNum}
//        (reply carries memNum, lastRmvTym; the removed member gets it too); 8 leave {from, groupId}
//        (memNum = from; err 3 to the asker alone when it is not a member)
//     13 fetch {from, types?:[groupType...]}: what was kept for `from` while it was offline (only
//        those types, when given), in order, then forgotten. The app sends it on connect
//        (getgroupnewCreated etc.); asking again gets only what came since.
//     11, 12: the app's receipts; nothing to do.
//   "mess" marks numbers as @number*, as GroupListener expects.
'use strict';
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const { Server } = require('socket.io');

const opt = (name, env, def) => {
  const a = process.argv.find(x => x.startsWith('--' + name + '='));
  return a ? a.slice(name.length + 3) : process.env[env] || def;
};
const HOST = opt('host', 'HOST', '127.0.0.1');
const PORTS = { http: +opt('http-port', 'HTTP_PORT', 9000), socket: +opt('socket-port', 'SOCKET_PORT', 9001),
  cs: +opt('cs-port', 'CS_PORT', 8080) };

const users = {};      // msisdn -> {msisdn, deviceId, name, status, profilePic, qr, userID, code, friends:[msisdn]}
const presence = {};   // msisdn -> {status, timestamp}
const inbox = {};      // msisdn -> messages kept for GetMessages
const acks = {};       // msisdn -> acks kept for GetMessageAcks
const groupQueue = {}; // msisdn -> group events kept while offline
const groups = {};     // groupId -> {groupId, groupName, profilePic, createdBy, admins:[], members:[]}
const calls = {};      // call_id -> initiateCall payload
const media = {};      // file name -> {type, data}
const sockets = {};    // msisdn -> socket
const donation = { participants: 0, requests: [], donated: {} };
let lastTs = 0, lastUserID = 100000;
const now = () => String(lastTs = Math.max(Date.now(), lastTs + 1));
const b64 = s => Buffer.from(s || '', 'utf8').toString('base64');
const list = (map, key) => map[key] || (map[key] = []);
const byQr = qr => qr && Object.values(users).find(u => u.qr === qr);
const friend = u => ({ Nickname: u.name, Mobile: u.msisdn.replace('+', ''), Status: u.status, userID: u.userID || '' });
const profile = u => ({ msidn: u.msisdn, Status: u.status, ProfilePic: u.profilePic });

// ---- HTTP

function parseBody(req, buf) {
  const ct = req.headers['content-type'] || '';
  if (ct.includes('json')) { try { return JSON.parse(buf.toString() || '{}'); } catch (e) { return {}; } }
  if (ct.includes('multipart/form-data')) return multipart(buf, ct.split('boundary=')[1].replace(/"/g, ''));
  return Object.fromEntries(new URLSearchParams(buf.toString()));
}

function multipart(buf, boundary) {
  const out = {}, sep = Buffer.from('--' + boundary);
  for (let i = buf.indexOf(sep), next; i >= 0 && (next = buf.indexOf(sep, i + sep.length)) >= 0; i = next) {
    const part = buf.subarray(i + sep.length + 2, next - 2), h = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, h).toString(), data = part.subarray(h + 4);
    const file = /filename="([^"]*)"/i.exec(head), name = /\bname="([^"]*)"/i.exec(head);
    if (file) out.file = { name: file[1], type: (/content-type:\s*(\S+)/i.exec(head) || [])[1], data };
    else if (name) out[name[1]] = data.toString();
  }
  return out;
}

function send(res, code, body, type = 'application/json') {
  res.writeHead(code, { 'Content-Type': type });
  res.end(Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

function api(req, p) {
  const url = new URL(req.url, 'http://x'), route = req.method + ' ' + decodeURIComponent(url.pathname);
  let m;
  if (route === 'POST /api/Login') {
    if (!p.msisdn) return { errNum: '1', errMsg: 'msisdn missing' };
    const u = users[p.msisdn] || (users[p.msisdn] = { msisdn: p.msisdn, name: '', status: '', profilePic: '', friends: [] });
    u.deviceId = p.DeviceId;
    u.password = p.password ?? u.password;
    u.code = u.code || String(crypto.randomInt(1000, 10000));
    console.log(`Login ${u.msisdn}: verification code ${u.code}`);
    return { errNum: '0', profilePic: u.profilePic, status: b64(u.status), name: b64(u.name), code: u.code };
  }
  if (route === 'POST /api/VerifyMsisdn') {
    const u = users[p.msisdn];
    if (!u || !u.code || u.code !== p.code) return { errNum: '1', errMsg: u ? 'wrong code' : 'unknown number' };
    delete u.code;
    return { errNum: '0', msisdn: u.msisdn };
  }
  if (route === 'POST /api/GetMessages') return { data: inbox[p.msg_to] || [] };
  if (route === 'POST /api/GetMessageAcks') return { data: acks[p.from] || [] };
  if (route === 'POST /api/chat/updateProfile') {
    if (!p.Mobile) return { errNum: '1', errMsg: 'Mobile missing' };
    const msisdn = '+' + p.Mobile;
    const u = users[msisdn] || (users[msisdn] = { msisdn, name: '', status: '', profilePic: '', friends: [] });
    u.name = p.Nickname ?? u.name;
    u.status = p.Status ?? u.status;
    u.qr = u.qr || crypto.randomBytes(6).toString('hex').toUpperCase();
    u.userID = u.userID || String(++lastUserID);
    broadcastProfile(u);
    return { errNum: '0', qr: u.qr, userID: u.userID, ...friend(u) };
  }
  if (route === 'POST /api/UpdateStatus') {
    const u = users[p.msisdn];
    if (!u) return { errNum: '1', errMsg: 'unknown number' };
    u.status = p.Status ?? u.status;
    broadcastProfile(u);
    return { errNum: '0', Status: u.status };
  }
  if ((m = /^GET \/api\/chat\/getFriends\/(.*)$/.exec(route))) {
    const me = byQr(m[1]);
    return { _myFriends: me ? me.friends.map(f => friend(users[f])) : [] };
  }
  if (/^POST \/api\/((chat|allafen)\/updateFriendsWithID|allafen\/updateFriendsWithQR)$/.test(route)) {
    const me = byQr(p.qr);
    const f = p.friendqr !== undefined ? byQr(p.friendqr) : Object.values(users).find(u => u.userID && u.userID === p.userID);
    if (!me || !f || f === me) return { _myFriends: [] };
    me.friends = me.friends.filter(x => x !== f.msisdn);
    if (String(p.isDeleted) !== 'true') me.friends.push(f.msisdn);
    return { _myFriends: me.friends.map(x => friend(users[x])) };
  }
  if (route === 'POST /api/upload') {
    if (!p.file) return { errNum: '1', errMsg: 'no file part' };
    const name = path.basename(p.file.name) || 'upload' + now();
    media[name] = p.file;
    return { errNum: '0', url: `http://${req.headers.host}/media/${name.replace(/[^\w.+-]/g, encodeURIComponent)}`, name, size: p.file.data.length };
  }
  if (route === 'POST /api/deleteImage') {
    const name = decodeURIComponent(p.ImageName || ''), had = media[name] !== undefined;
    delete media[name];
    return { errNum: had ? '0' : '1', ImageName: name };
  }
  if (route === 'POST /api/participant' || route === 'POST /api/allafen/donation/participate') {
    const ok = String(p.register) === '1';
    const message = ok ? `Registered participant ${++donation.participants} on ${p.date}` : 'Not registered: register must be 1';
    return route.endsWith('participant') ? { Message: message } : { results: ok ? 'OK' : 'FAILED', message };
  }
  if (route === 'POST /api/allafen/donation/reguestHelp') {
    const no = String(p.applicationNo || '');
    if (!no || !p.fullname || p.icNumber === undefined) return { results: 'FAILED', message: 'applicationNo, fullname and icNumber are required' };
    donation.requests.push(p);
    return { results: 'OK', message: `Application ${no} received for ${p.fullname}` };
  }
  if (route === 'POST /api/allafen/donation/donate') {
    const amount = Number(p.amount);
    if (!(amount > 0) || !p.donateTo) return { Message: 'Nothing donated: amount and donateTo are required' };
    const total = donation.donated[p.donateTo] = (donation.donated[p.donateTo] || 0) + amount;
    return { Message: `${p.msisdn} donated ${amount.toFixed(2)} to ${p.donateTo} (total ${total.toFixed(2)})` };
  }
  return undefined;
}

function serve(handler) {
  return (req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
      try { handler(req, res, parseBody(req, Buffer.concat(chunks))); } catch (e) { console.error(e); send(res, 500, { error: String(e) }); }
    });
  };
}

http.createServer(serve((req, res, p) => {
  const pathname = new URL(req.url, 'http://x').pathname;
  const get = req.method === 'GET' || req.method === 'HEAD';
  if (get && pathname === '/api/ping') return send(res, 200, { time: Date.now() });
  if (get && pathname.startsWith('/media/')) {
    const f = media[decodeURIComponent(pathname.slice(7))];
    return f ? send(res, 200, f.data, f.type || 'application/octet-stream') : send(res, 404, { error: 'no such file' });
  }
  const reply = api(req, p);
  reply ? send(res, 200, reply) : send(res, 404, { error: 'not found: ' + req.method + ' ' + pathname });
})).listen(PORTS.http, HOST);

const conversations = {}; // customer-service tag "country/company/topic" and member -> [QuestionItem JSON]
const pad = n => String(n).padStart(2, '0');
const dateCreated = d => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ` +
  `${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}.0`;

function customerService(req, url, p) {
  const m = /^\/pgchat\/services\/rest\/(conversation|question|answer)$/.exec(url.pathname);
  if (!m || (m[1] === 'conversation') !== (req.method === 'GET')) return null;
  const items = conversations[url.searchParams.get('tag') + '\n' + url.searchParams.get('userId')] ||= [];
  if (m[1] !== 'conversation') items.push({ id: crypto.randomUUID(), userId: p.userId || '',
    userType: m[1] === 'answer' ? 'ADMIN' : p.userType || 'USER', message: p.message || '',
    imageUpload: p.imageUpload || '', dateCreated: dateCreated(new Date()) });
  return { items };
}

http.createServer(serve((req, res, p) => {
  const url = new URL(req.url, 'http://x');
  const conversation = customerService(req, url, p);
  if (conversation) return send(res, 200, conversation);
  if (req.method !== 'GET' || url.pathname !== '/pgchat/services/rest/loginCustomer') return send(res, 404, { status: 'ERROR' });
  const name = url.searchParams.get('username') || '';
  const u = users[name] || users['+' + name] || Object.values(users).find(x => x.name && x.name === name);
  const ok = u && u.password === url.searchParams.get('password');
  send(res, 200, ok ? { status: 'OK', username: name, msisdn: u.msisdn } : { status: 'ERROR' });
})).listen(PORTS.cs, HOST);

// ---- Socket.io

const socketServer = http.createServer().listen(PORTS.socket, HOST);
const io = new Server(socketServer);

function emitTo(msisdn, event, data) {
  const s = sockets[msisdn];
  if (!s || !s.connected) return false;
  s.emit(event, data);
  return true;
}

function others(msisdn, event, data) {
  Object.keys(sockets).filter(m => m !== msisdn).forEach(m => emitTo(m, event, data));
}

function broadcastProfile(u) { others(u.msisdn, 'broadCastProfile', [profile(u)]); }

function setStatus(msisdn, status) {
  status = String(status);
  const changed = (presence[msisdn] || {}).status !== status;
  presence[msisdn] = { status, timestamp: now() };
  if (changed) others(msisdn, 'changeOnlineStatus', { from: msisdn, ...presence[msisdn] });
}

// A tick from `from` (who got the messages) to `to` (who sent them).
function tick(from, to, ids, docId, status) {
  status = String(status);
  if (emitTo(to, 'doubleTick', { from, to, msgIds: ids, doc_id: docId, status })) return;
  for (const msgId of ids) {
    acks[to] = list(acks, to).filter(a => !(a.msgId === msgId && a.status === status && a.to === from));
    acks[to].push({ to: from, doc_id: docId, status, msgId });
  }
}

function groupSend(msisdn, data) {
  if (!emitTo(msisdn, 'group', data)) list(groupQueue, msisdn).push(data);
}

function groupNotify(members, asker, data) {
  members.forEach(m => groupSend(m, { ...data, err: m === asker ? 1 : 0 }));
}

const groupRecord = g => ({ groupId: g.groupId, groupName: g.groupName, profilePic: g.profilePic, createdBy: g.createdBy,
  admin: [...g.admins], groupMembers: [...g.members] });

function group(socket, p) {
  const type = +(p.groupType ?? 9), ts = now(), from = p.from;
  const g = groups[p.groupId ?? p.to];
  const base = g && { groupId: g.groupId, groupName: g.groupName, timeStamp: ts };
  const drop = (arr, m) => arr.filter(x => x !== m);
  if (type === 10) {
    if (g) return;
    const id = p.groupId || 'G' + ts;
    const ng = groups[id] = { groupId: id, groupName: p.groupName, profilePic: p.profilePic || '', createdBy: from,
      admins: [from], members: [...new Set([from, ...(p.groupMembers || [])])] };
    for (const m of ng.members) {
      const live = { ...groupRecord(ng), groupType: 1, timeStamp: ts, mess: `@${from}* created group "${ng.groupName}"`, err: m === from ? 1 : 0 };
      if (!emitTo(m, 'group', live)) list(groupQueue, m).push({ ...groupRecord(ng), groupType: 10, timeStamp: ts, err: 0 });
    }
  } else if (type === 9) {
    if (!g) return;
    socket.emit('group', { groupType: 9, err: 1, id: p.id, doc_id: p.toDocId ?? p.doc_id ?? '', groupId: g.groupId });
    const msg = { groupType: 9, err: 0, to: g.groupId, groupName: g.groupName, from, type: String(p.type), payload: p.payload,
      timestamp: ts, id: p.id, dataSize: String(p.dataSize ?? -1), thumbnail: p.thumbnail ?? '' };
    drop(g.members, from).forEach(m => groupSend(m, msg));
  } else if (type === 5) {
    if (!g || !p.memNum) return;
    if (!g.members.includes(p.memNum)) g.members.push(p.memNum);
    const ev = { ...base, groupType: 5, memNum: p.memNum, mess: `@${from}* added @${p.memNum}*`, newMemTym: ts };
    groupNotify(drop(g.members, p.memNum), from, ev);
    groupSend(p.memNum, { ...groupRecord(g), groupType: 10, timeStamp: ts, err: 0 });
    groupSend(p.memNum, { ...ev, groupType: 16, timeStamp2: ts, profilePic: g.profilePic, err: 0 });
  } else if (type === 6) {
    if (!g) return;
    g.groupName = p.groupName;
    groupNotify(g.members, from, { ...base, groupName: g.groupName, groupType: 6, mess: `@${from}* changed the subject to "${g.groupName}"` });
  } else if (type === 2) {
    if (!g) return;
    g.profilePic = p.profilePic || '';
    groupNotify(g.members, from, { ...base, groupType: 2, profilePic: g.profilePic, mess: `@${from}* changed the group icon` });
  } else if (type === 7) {
    if (!g || !g.members.includes(p.memNum)) return;
    if (!g.admins.includes(p.memNum)) g.admins.push(p.memNum);
    groupNotify(g.members, from, { ...base, groupType: 7, memNum: p.memNum, admin: [...g.admins], mess: `@${p.memNum}* is now an admin` });
  } else if (type === 4 || type === 8) {
    const gone = type === 4 ? p.memNum : from;
    if (!g || !g.members.includes(gone)) return type === 8 && socket.emit('group', { groupType: 8, groupId: p.groupId, err: 3 });
    const to = [...g.members];
    g.members = drop(g.members, gone);
    g.admins = drop(g.admins, gone);
    const mess = type === 4 ? `@${from}* removed @${gone}*` : `@${gone}* left`;
    groupNotify(to, from, { ...base, groupType: type, memNum: gone, lastRmvTym: ts, mess });
  } else if (type === 13) {
    const want = p.types && [].concat(p.types).map(Number), asked = d => !want || want.includes(d.groupType);
    const queue = groupQueue[from] || [];
    groupQueue[from] = queue.filter(d => !asked(d));
    queue.filter(asked).forEach(data => socket.emit('group', data));
  }
}

io.on('connection', socket => {
  const identify = p => {
    if (typeof p.from === 'string' && p.from && socket.data.refused !== p.from) { sockets[p.from] = socket; socket.data.user = p.from; }
  };
  const on = (event, fn, quiet) => socket.on(event, p => {
    p = p || {};
    if (!quiet) identify(p);
    try { fn(p); } catch (e) { console.error(event, e); }
  });

  on('getHeartbeat', p => {
    const u = users[p.from], device = p.DeviceId || p.deviceId;
    const err = u && u.deviceId && device && device !== u.deviceId ? 2 : 0;
    socket.data.refused = err === 2 ? p.from : undefined;
    if (err === 0) { identify(p); if (p.status !== undefined) setStatus(p.from, p.status); }
    socket.emit('getHeartbeat', { err, from: p.from });
  }, true);
  on('changeSt', p => setStatus(p.from, p.status));
  on('typing', p => emitTo(p.to, 'typing', p));
  on('getCurrentTimeStatus', p => {
    const seen = presence[p.to] || {}, online = !!(sockets[p.to] && sockets[p.to].connected && seen.status !== '0');
    socket.emit('getCurrentTimeStatus', { from: p.to, to: p.from, status: online ? '1' : '0', timestamp: seen.timestamp || '' });
  });
  on('sendMessageToServer', p => {
    const docId = p.toDocId ?? p.doc_id ?? '', timestamp = now();
    const msg = { from: p.from, to: p.to, type: String(p.type), payload: p.payload, timestamp, id: p.id, doc_id: docId,
      dataSize: p.dataSize ?? -1, thumbnail: p.thumbnail ?? '' };
    if (!emitTo(p.to, 'sendMessageToServer', msg)) {
      const { doc_id, ...kept } = msg;
      inbox[p.to] = list(inbox, p.to).filter(m => !(m.id === p.id && m.from === p.from));
      inbox[p.to].push({ ...kept, docId });
    }
    socket.emit('getMessageResponseFromServer', { deliver: 1, id: p.id, doc_id: docId, to: p.to, timestamp });
  });
  const ackIds = p => [].concat(p.msgIds ?? []).map(String);
  on('messageAck', p => {
    const ids = ackIds(p);
    inbox[p.from] = list(inbox, p.from).filter(m => !(m.from === p.to && ids.includes(String(m.id))));
    tick(p.from, p.to, ids, p.doc_id, p.status);
  });
  on('doubleTick', p => {
    if (p.msgIds !== undefined) return tick(p.from, p.to, ackIds(p), p.doc_id, p.status);
    acks[p.from] = list(acks, p.from).filter(a => !(a.msgId === String(p.msgId) && a.to === p.to && a.status === String(p.status)));
  });
  on('broadCastProfile', p => {
    const u = users[p.from];
    if (!u) return;
    u.status = p.Status ?? u.status;
    u.profilePic = p.ProfilePic ?? u.profilePic;
    broadcastProfile(u);
  });
  on('updatedUserDetails', p => {
    socket.emit('updatedUserDetails', [].concat(p.from || []).filter(m => users[m]).map(m => profile(users[m])));
  });
  on('group', p => group(socket, p));
  for (const event of ['initiateCall', 'callEvent', 'callEnd']) {
    on(event, p => {
      if (event === 'initiateCall') calls[p.call_id] = p;
      else if (event === 'callEnd' || p.status === 'Reject') delete calls[p.call_id];
      emitTo(p.to, event, p);
    });
  }
  on('checkLiveCall', p => {
    const call = Object.values(calls).find(c => c.from === p.from || c.to === p.from);
    socket.emit('checkLiveCall', call ? { ...call, live: 1 } : { from: p.from, live: 0 });
  });
  socket.on('disconnect', () => {
    const me = socket.data.user;
    if (me && sockets[me] === socket) { delete sockets[me]; setStatus(me, '0'); }
  });
});

console.log(`Allafen server stand-in on ${HOST}: HTTP ${PORTS.http}, socket.io ${PORTS.socket}, customer service ${PORTS.cs}`);
