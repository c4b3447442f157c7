"""Stand-in for the companies' Odoo servers (https://alfa.example, database als; https://beta.example,
database jetklim) used by the app's tests and start: it logs users in (/web/login), answers
/web/session/get_session_info and JSON-RPC call_kw (search_read, search_count, read) from a JSON data
file, and keeps push bindings (model mobile.push.binding: register, revoke, events) in memory.

Usage: python3 stubs/odoo.py DATA.json [--port 443] [--verbose]
Serves HTTPS on 127.0.0.1 with the certificate in stubs/odoo.p12 (password changeit, which is also a
trust store for Java clients). The database is picked by the Host header. The data file is read
again whenever it changes (mtime or size) or the Warsaw day changes; sessions and push bindings stay.
See odoo.json for the data layout and the date offsets ("@day:N HH:MM", "@date:N", "@now:N").
"""
import argparse, datetime as dt, html, json, operator, os, re, secrets, ssl, subprocess, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

HERE = os.path.dirname(os.path.abspath(__file__))
HOSTS = {"alfa.example": "als", "beta.example": "jetklim"}
WARSAW, UTC = ZoneInfo("Europe/Warsaw"), dt.timezone.utc
FMT = "%Y-%m-%d %H:%M:%S"
PUSH = "mobile.push.binding"
PUSH_FIELDS = {"installation", "binding", "tickets", "messages", "active", "user_id", "ticket_mark", "message_mark"}
COMPUTED = {"discuss.channel": {"is_member"}, "mail.message": {"needaction"}}
HIDDEN = {"password", "denied"}  # user keys that are not res.users fields
COMPARE = {"<": operator.lt, "<=": operator.le, ">": operator.gt, ">=": operator.ge}
VERBOSE = False


class OdooError(Exception):
    def __init__(self, code, message, name, text):
        super().__init__(text)
        self.payload = {"code": code, "message": message,
                        "data": {"name": name, "debug": "", "message": text, "arguments": [text], "context": {}}}


def server_error(name, text):
    return OdooError(200, "Odoo Server Error", name, text)


def access_error(model):
    return server_error("odoo.exceptions.AccessError",
                        f"Nie masz uprawnień do odczytu rekordów '{model}'. Skontaktuj się z administratorem.")


def expired():
    return OdooError(100, "Odoo Session Expired", "odoo.http.SessionExpiredException", "Session expired")


def resolve(value, today, now):
    """Turns the date offsets of the data file into Odoo values."""
    if isinstance(value, dict):
        return {k: resolve(v, today, now) for k, v in value.items()}
    if isinstance(value, list):
        return [resolve(v, today, now) for v in value]
    if isinstance(value, str) and value[:5] in ("@day:", "@date", "@now:"):
        kind, _, arg = value[1:].partition(":")
        if kind == "day":  # Warsaw wall time on a Warsaw day, as UTC text
            days, _, hm = arg.partition(" ")
            hour, minute = map(int, hm.split(":"))
            local = dt.datetime.combine(today + dt.timedelta(int(days)), dt.time(hour, minute), WARSAW)
            return local.astimezone(UTC).strftime(FMT)
        if kind == "date":
            return (today + dt.timedelta(int(arg))).isoformat()
        if kind == "now":
            return (now + dt.timedelta(minutes=int(arg))).strftime(FMT)
    return value


def empty(v):
    return v is None or v is False or v == [] or v == ""


def eq(a, b):  # keeps True apart from 1
    return a is b if isinstance(a, bool) or isinstance(b, bool) else a == b


def compare(v, op, value):
    """One domain leaf on a plain value (a many-to-one is its id, a list field is a list of ids)."""
    values = v if isinstance(v, list) else [v]
    if op in ("=", "!="):
        hit = empty(v) if value is False or value is None else any(eq(x, value) for x in values)
        return hit if op == "=" else not hit
    if op in ("in", "not in"):
        wanted = value if isinstance(value, list) else [value]
        hit = any(eq(x, y) for x in values for y in wanted) or (empty(v) and any(y is False for y in wanted))
        return hit if op == "in" else not hit
    if op in COMPARE:
        if empty(v) or empty(value) or isinstance(v, bool):
            return False
        try:
            return COMPARE[op](v, value)
        except TypeError:
            return False
    raise server_error("builtins.ValueError", f"Invalid domain operator {op!r}")


def plain(body):
    return " ".join(html.unescape(re.sub(r"<[^>]*>", " ", body or "")).split())


class Store:
    """The data file (reloaded on change), the sessions and the push bindings, behind one lock."""

    def __init__(self, path):
        self.path, self.key, self.lock = path, None, threading.RLock()
        self.sessions = {}  # session_id -> (db, uid)
        self.push = {db: [] for db in HOSTS.values()}

    def refresh(self):
        st, today = os.stat(self.path), dt.datetime.now(WARSAW).date()
        key = (st.st_mtime_ns, st.st_size, today)
        if key == self.key:
            return
        try:
            with open(self.path, encoding="utf-8") as f:
                raw = resolve(json.load(f), today, dt.datetime.now(UTC))
            dbs = {}
            for name, data in raw["databases"].items():
                models = {model: {r["id"]: r for r in rows} for model, rows in data["records"].items()}
                models["res.users"] = {u["id"]: u for u in data["users"]}
                dbs[name] = models
            relations = dict(raw["relations"], **{PUSH: {"user_id": "res.users"}})
        except (ValueError, KeyError, TypeError, AttributeError) as error:
            if self.key is None:
                raise
            print(f"odoo stub: {self.path} not reloaded: {error!r}", file=sys.stderr, flush=True)
        else:
            self.dbs, self.relations = dbs, relations
            self.models = {m for models in dbs.values() for m in models} | {PUSH}
        self.key = key

    def fields(self, model):
        if model == PUSH:
            return PUSH_FIELDS | {"id", "display_name"}
        found = {"id", "display_name"} | set(self.relations.get(model, {})) | COMPUTED.get(model, set())
        for models in self.dbs.values():
            for record in models.get(model, {}).values():
                found |= record.keys()
        return found - HIDDEN

    def user(self, db, sid):
        db_uid = self.sessions.get(sid)
        return self.dbs[db]["res.users"].get(db_uid[1]) if db_uid and db_uid[0] == db else None


class Env:
    """One call on behalf of a logged-in user of one database."""

    def __init__(self, store, db, user):
        self.store, self.db, self.user, self.partner = store, db, user, user["partner_id"]

    def table(self, model):
        if model == PUSH:
            return {b["id"]: b for b in self.store.push[self.db]}
        return self.store.dbs[self.db].get(model, {}) if isinstance(model, str) else {}

    def member(self, channel_id):
        return any(m.get("channel_id") == channel_id and m.get("partner_id") == self.partner
                   for m in self.table("discuss.channel.member").values())

    def get(self, model, record, path):
        name, _, rest = path.partition(".")
        if model == "discuss.channel" and name == "is_member":
            value = self.member(record["id"])
        elif model == "mail.message" and name == "needaction":
            value = self.partner in (record.get("needaction_partner_ids") or [])
        else:
            value = record.get("name" if name == "display_name" else name, False)
        if not rest:
            return value
        target = self.store.relations.get(model, {}).get(name)
        if not target:
            raise server_error("builtins.ValueError", f"Invalid field {path!r} on model {model!r}")
        linked = self.table(target).get(value) if value else None
        return self.get(target, linked, rest) if linked else False

    def check(self, model, names=()):
        if model not in self.store.models:
            raise server_error("builtins.ValueError", f"Unknown model {model!r}")
        if model in self.user.get("denied", []):
            raise access_error(model)
        known = self.store.fields(model)
        for name in names:
            if not isinstance(name, str) or name.split(".")[0] not in known:
                raise server_error("builtins.ValueError", f"Invalid field {name!r} on model {model!r}")

    def match(self, model, record, domain):
        items, need = [], 1  # adds the implicit "&" operators in front, as Odoo does
        for item in domain:
            if need == 0:
                items.insert(0, "&")
                need = 1
            items.append(item)
            need += 1 if item in ("&", "|") else 0 if item == "!" else -1
        stack = []
        for item in reversed(items):
            if item == "!":
                stack.append(not stack.pop())
            elif item in ("&", "|"):
                a, b = stack.pop(), stack.pop()
                stack.append(a and b if item == "&" else a or b)
            else:
                stack.append(compare(self.get(model, record, item[0]), item[1], item[2]))
        if len(stack) > 1:
            raise IndexError
        return not stack or stack[0]

    def search(self, model, domain, order=None, limit=None, offset=0):
        if not isinstance(domain, list) or any(
                item not in ("&", "|", "!") and not (isinstance(item, list) and len(item) == 3) for item in domain):
            raise server_error("builtins.ValueError", f"Invalid domain {domain!r}")
        keys = [part.split() for part in (order or "id").split(",") if part.strip()]
        self.check(model, [item[0] for item in domain if isinstance(item, list)] + [k[0] for k in keys])
        try:
            records = [r for r in self.table(model).values() if self.match(model, r, domain)]
        except IndexError:
            raise server_error("builtins.ValueError", f"Invalid domain {domain!r}") from None
        for key in reversed(keys):  # stable sorts, last key first; empty values sort highest, as NULL does
            records.sort(key=lambda r: (1, 0) if empty(v := self.get(model, r, key[0])) else (0, v),
                         reverse=len(key) > 1 and key[1].lower() == "desc")
        records = records[offset or 0:]
        return records[:limit] if limit else records

    def render(self, model, record, fields):
        row, relations = {"id": record["id"]}, self.store.relations.get(model, {})
        for name in fields:
            value = self.get(model, record, name)
            if name in relations and not empty(value):
                value = [value, self.table(relations[name]).get(value, {}).get("name", "")]
            row[name] = False if empty(value) and name in relations or value is None else value
        return row

    def call(self, model, method, args, kwargs):
        self.check(model)
        if model == PUSH and method in ("register", "revoke", "events"):
            return getattr(self, "push_" + method)(*args)
        domain = args[0] if args else kwargs.get("domain", [])
        if method == "search_count":
            return len(self.search(model, domain))
        if method not in ("search_read", "read"):
            raise server_error("builtins.AttributeError", f"The method '{method}' does not exist on the model '{model}'")
        fields = kwargs.get("fields") or (args[1] if len(args) > 1 else None) or sorted(self.store.fields(model) - {"id"})
        self.check(model, fields)
        if method == "read":  # args[0] is a list of ids here
            return [self.render(model, self.table(model)[i], fields) for i in domain if i in self.table(model)]
        records = self.search(model, domain, kwargs.get("order"), kwargs.get("limit"), kwargs.get("offset"))
        return [self.render(model, r, fields) for r in records]

    def bindings(self, binding):
        return [b for b in self.store.push[self.db] if b["binding"] == binding and b["user_id"] == self.user["id"]]

    def push_register(self, installation, binding, tickets, messages):
        if not all(isinstance(s, str) and 0 < len(s) <= 256 for s in (installation, binding)) \
                or not all(isinstance(b, bool) for b in (tickets, messages)):
            raise server_error("builtins.ValueError", "Nieprawidłowe dane powiadomień")
        rows = self.store.push[self.db]
        if any(b["binding"] == binding and b["user_id"] != self.user["id"] for b in rows):
            raise access_error(PUSH)
        if not self.bindings(binding):  # marks are taken once, when the binding is created
            rows.append({"id": len(rows) + 1, "binding": binding, "user_id": self.user["id"],
                         "ticket_mark": max(self.table("hvac.ticket"), default=0),
                         "message_mark": max(self.table("mail.message"), default=0)})
        self.bindings(binding)[0].update(installation=installation, tickets=tickets, messages=messages, active=True)
        return True

    def push_revoke(self, binding):
        for row in self.bindings(binding):
            row["active"] = False
        return True

    def push_events(self, binding):
        row = next((b for b in self.bindings(binding) if b["active"]), None)
        if not row:
            return []
        company, denied, events = self.user["company_id"], self.user.get("denied", []), []
        for t in sorted(self.table("hvac.ticket").values(), key=lambda r: r["id"]):
            if t["id"] > row["ticket_mark"] and t.get("company_id") == company and "hvac.ticket" not in denied:
                place = self.table("hvac.site").get(t.get("location_id"), {}).get("name", "")
                events.append({"id": f"hvac.ticket:{t['id']}", "kind": "tickets", "model": "hvac.ticket",
                               "res_id": t["id"], "message_id": 0, "title": t.get("subject") or t.get("name", ""),
                               "body": " · ".join(filter(None, [t.get("name"), place]))})
        for m in sorted(self.table("mail.message").values(), key=lambda r: r["id"]):
            model, res_id = m.get("model") or False, m.get("res_id") or 0
            if m["id"] <= row["message_mark"] or m.get("message_type") not in ("comment", "email") \
                    or m.get("author_id") == self.partner:
                continue
            record = self.table(model).get(res_id)
            if not (self.partner in (m.get("partner_ids") or []) + (m.get("needaction_partner_ids") or [])
                    or model == "discuss.channel" and self.member(res_id)
                    or model in ("hvac.ticket", "maintenance.request") and model not in denied
                    and record and record.get("company_id") == company):
                continue
            events.append({"id": f"mail.message:{m['id']}", "kind": "messages", "model": model, "res_id": res_id,
                           "message_id": m["id"], "title": m.get("subject") or (record or {}).get("name") or "Wiadomość",
                           "body": plain(m.get("body"))})
        return events


def page(title, content):
    return (f'<!DOCTYPE html><html lang="pl"><head><meta charset="utf-8"><title>{title} | Odoo</title>'
            f'<meta name="viewport" content="width=device-width, initial-scale=1"></head><body>{content}</body></html>')


def login_page(db, error=""):
    alert = f'<p class="alert alert-danger" role="alert">{html.escape(error)}</p>' if error else ""
    return page("Logowanie", f'<h1>Logowanie – baza {db}</h1>{alert}<form method="post" action="/web/login">'
                '<p><label for="login">Login</label> <input id="login" name="login" autocomplete="username" required></p>'
                '<p><label for="password">Hasło</label> <input id="password" name="password" type="password" '
                'autocomplete="current-password" required></p><p><button type="submit">Zaloguj</button></p></form>')


def session_info(store, db, user):
    if not user:
        return {"uid": False, "db": db}
    cid = user["company_id"]
    company = store.dbs[db].get("res.company", {}).get(cid, {})
    return {"uid": user["id"], "db": db, "name": user["name"], "username": user["login"],
            "partner_id": user["partner_id"], "is_internal_user": not user.get("share"), "server_version": "17.0",
            "user_context": {"lang": "pl_PL", "tz": "Europe/Warsaw", "uid": user["id"]},
            "user_companies": {"current_company": cid, "allowed_companies": {str(cid): {
                "id": cid, "name": company.get("name", ""), "sequence": 10, "parent_id": False, "child_ids": []}}}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "OdooStub/1.0"

    def setup(self):
        self.request.settimeout(30)
        self.request.do_handshake()
        super().setup()

    def log_message(self, fmt, *args):
        if VERBOSE:
            super().log_message(fmt, *args)

    def do_GET(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        db = HOSTS.get((self.headers.get("Host") or "").rsplit(":", 1)[0].lower())
        if not db:
            return self.send(404, "Nieznana baza danych", "text/plain; charset=utf-8")
        cookies = [c.strip()[11:] for c in (self.headers.get("Cookie") or "").split(";")
                   if c.strip().startswith("session_id=")]
        with STORE.lock:
            STORE.refresh()
            sid = next((c for c in cookies if STORE.user(db, c)), None)
            user = STORE.user(db, sid)
            reply = self.answer(path, body, db, sid, user)
        self.send(*reply)

    do_POST = do_GET

    def answer(self, path, body, db, sid, user):
        post = self.command == "POST"
        if path == "/web/login" and post:
            form = parse_qs(body.decode("utf-8", "replace"))
            login, password = (form.get(k, [""])[0] for k in ("login", "password"))
            found = next((u for u in STORE.dbs[db]["res.users"].values()
                          if login and u.get("login") == login and u.get("password") == password), None)
            if not found:
                return 200, login_page(db, "Nieprawidłowy login lub hasło")
            sid = secrets.token_urlsafe(30)
            STORE.sessions[sid] = (db, found["id"])
            return 303, "", None, {"Location": "/odoo", "Set-Cookie": f"session_id={sid}; Path=/; HttpOnly; Secure"}
        if path == "/web/login":
            return 200, login_page(db)
        if path == "/web/session/logout":
            STORE.sessions.pop(sid, None)
            return 303, "", None, {"Location": "/web/login"}
        if path in ("/", "/odoo", "/web") or path.startswith("/odoo/"):
            if not user:
                return 303, "", None, {"Location": "/web/login"}
            name = html.escape(user["name"])
            return 200, page(name, f'<h1>{name}</h1><p>Baza {db}, strona {html.escape(path)}.</p>'
                             '<p><a href="/web/session/logout">Wyloguj</a></p>')
        if post and (path.startswith("/web/session/") or path.startswith("/web/dataset/call_kw")):
            return 200, json.dumps(self.rpc(path, body, db, sid, user), ensure_ascii=False), "application/json"
        return 404, page("Nie znaleziono", "<h1>404: Nie znaleziono</h1>")

    def rpc(self, path, body, db, sid, user):
        rid = None
        try:
            request = json.loads(body or b"{}")
            rid, params = request.get("id"), request.get("params") or {}
            if path == "/web/session/get_session_info":
                result = session_info(STORE, db, user)
            elif path == "/web/session/destroy":
                result = STORE.sessions.pop(sid, None) and None  # logs out; Odoo answers null
            elif path == "/web/dataset/call_kw" or path.startswith("/web/dataset/call_kw/"):
                if not user:
                    raise expired()
                model, method = (path.split("/")[4:] + ["", ""])[:2]
                result = Env(STORE, db, user).call(params.get("model") or model, params.get("method") or method,
                                                   params.get("args") or [], params.get("kwargs") or {})
            else:
                raise server_error("werkzeug.exceptions.NotFound", f"Nieznany adres {path}")
            return {"jsonrpc": "2.0", "id": rid, "result": result}
        except OdooError as error:
            return {"jsonrpc": "2.0", "id": rid, "error": error.payload}
        except Exception as error:  # bad JSON, wrong argument count or types
            return {"jsonrpc": "2.0", "id": rid,
                    "error": server_error(f"builtins.{type(error).__name__}", str(error)).payload}

    def send(self, code, body, ctype="text/html; charset=utf-8", headers=None):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if VERBOSE:
            super().handle_error(request, client_address)


def tls_context():
    """Python's ssl cannot read PKCS12, so the key and certificate pass through a short-lived PEM file."""
    command = ["openssl", "pkcs12", "-in", os.path.join(HERE, "odoo.p12"), "-nodes", "-passin", "pass:changeit"]
    done = subprocess.run(command, capture_output=True)
    if done.returncode:  # older stores use algorithms that OpenSSL 3 keeps in its legacy provider
        done = subprocess.run(command + ["-legacy"], capture_output=True)
    if done.returncode:
        sys.exit("odoo stub: cannot read odoo.p12: " + done.stderr.decode(errors="replace"))
    text = done.stdout.decode()
    blocks = [re.search(rf"-----BEGIN {kind}-----.*?-----END {kind}-----", text, re.S).group(0)
              for kind in ("PRIVATE KEY", "CERTIFICATE")]
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    handle, pem = tempfile.mkstemp(suffix=".pem")
    try:
        with os.fdopen(handle, "w") as f:
            f.write("\n".join(blocks) + "\n")
        context.load_cert_chain(pem)
    finally:
        os.unlink(pem)
    context.set_alpn_protocols(["http/1.1"])
    return context


def main():
    global STORE, VERBOSE
    parser = argparse.ArgumentParser(description="Stand-in for the companies' Odoo servers.")
    parser.add_argument("data", help="data file, e.g. stubs/odoo.json")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--verbose", action="store_true", help="log requests and errors to stderr")
    options = parser.parse_args()
    VERBOSE, STORE = options.verbose, Store(os.path.abspath(options.data))
    STORE.refresh()
    server = Server(("127.0.0.1", options.port), Handler)
    server.socket = tls_context().wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"odoo stub: https://127.0.0.1:{options.port} (alfa.example=als, beta.example=jetklim), data {options.data}",
          file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
