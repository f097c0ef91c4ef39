#!/usr/bin/env python3
"""Stand-in of the app's backend for local runs and tests (stdlib only).

An HTTPS server that does the backend's work on its own data, held in memory and loaded from a
seed file (stubs/data.json). The host is ignored, the path decides; stubs/run starts it.

Date notation in the seed: a string value "@N" or "@N HH:MM" means today plus N days (N may be
negative) at that time (00:00 if left out). It is resolved at load and reset (and in POST /__data)
into the form its key needs: course_date, flatrate_begin, flatrate_end -> "yyyy-MM-ddTHH:mm:ss+00:00";
date, tstamp (news) -> unix seconds; anything else -> "yyyy-MM-dd HH:mm:ss".
Seed booking rows (usedUnitUsers, usedUnitUsersEvents) may leave out region_id, course_date and
duration: they come from their course. Rows without modified get yesterday 00:00:00.

Test hooks (for the project's tests, not called by the app): POST /__reset restores the seed,
GET /__data returns all data, POST /__data {"key": value, ...} replaces those top-level keys. The
key "faults", {"<path>": {"status": 500, "times": 2[, "msg": "..."]}}, makes that path (e.g.
"types.json") answer its next `times` requests with the status and {"msg"} or an empty object.
"""
import argparse
import datetime as dt
import email.utils
import hashlib
import json
import os
import re
import ssl
import struct
import threading
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, unquote_plus, parse_qsl
from xml.sax.saxutils import escape

SALTS = ("SALT_PLACEHOLDER", "[HASH_SALT]")  # TableHandler, RegistrationActivity
CUSTOMER = 5

# Column order and defaults of every synced table. DBHelper compares column order with the first
# row's keys and takes SQLite types from the first row's values, so rows always go out in this form.
COLUMNS = {
    "appcourses": [("id", None), ("course_id", None), ("type", None), ("region_id", None),
                   ("course_title", ""), ("location", ""), ("start_date", None), ("duration", 60),
                   ("price", 0), ("kk", False), ("max_users", 10), ("lat", 0.0), ("lng", 0.0),
                   ("deleted_at", None)],
    "images": [("id", None), ("src", "")],
    "items": [("id", None), ("title", ""), ("description", ""), ("price", "0,00"), ("units", 0),
              ("shop_id", None), ("shopcategory_id", None), ("image_id", None),
              ("flatrate_begin", None), ("flatrate_end", None), ("deleted", 0)],
    "shopcategories": [("id", None), ("title", ""), ("description", ""), ("url", ""), ("merch", False)],
    "shops": [("id", None), ("region_id", None), ("region_name", ""), ("region_marker", 0), ("iban", ""),
              ("flatrate_text", ""), ("visible", True), ("active", True), ("deleted_at", None)],
    "types": [("id", None), ("title", ""), ("openID", None), ("closedID", None)],
    "flatrates": [("id", None), ("user_id", None), ("item_id", None), ("region_id", None), ("active", True)],
    "usedUnitUsers": [("id", None), ("user_id", None), ("appcourses_id", None), ("region_id", None),
                      ("status", 0), ("flatrate", 0), ("duration", None), ("course_date", None),
                      ("comment", None)],
    "usedUnitUsersEvents": [("id", None), ("user_id", None), ("appcourse_id", None), ("region_id", None),
                            ("status", 0), ("waitinglist", 0), ("present", 0), ("course_date", None),
                            ("comment", None)],
    "users_articles": [("id", None), ("user_id", None), ("item_id", 0), ("region_id", None), ("units", 0),
                       ("paymenttype", ""), ("price", "")],
    # password (and username) stay on the server
    "users": [("id", None), ("firstname", ""), ("lastname", ""), ("email", ""), ("mobile", ""), ("phone", ""),
              ("role_id", CUSTOMER), ("region_marker", 0), ("allowed_region", None), ("isnew", 0),
              ("subscribe", 0)],
}
for _cols in COLUMNS.values():
    _cols.append(("modified", None))

PUBLIC = {"appcourses", "images", "items", "shopcategories", "shops", "types"}
TABLE_OF_PATH = {"appcourses.json": "appcourses", "images.json": "images", "items.json": "items",
                 "shopcategories.json": "shopcategories", "shops.json": "shops", "types.json": "types",
                 "flatrates.json": "flatrates", "used-unit-users.json": "usedUnitUsers",
                 "used-unit-users-events.json": "usedUnitUsersEvents", "users-articles.json": "users_articles",
                 "users.json": "users"}
# every news row carries all the columns DBQuerys.insertNews reads
NEWS_COLUMNS = [("id", None), ("pid", 1), ("tstamp", None), ("headline", ""), ("alias", ""), ("author", 1),
                ("date", None), ("time", None), ("subheadline", ""), ("teaser", ""), ("addImage", 0),
                ("singleSRC", ""), ("alt", ""), ("size", ""), ("imagemargin", ""), ("imageUrl", ""),
                ("caption", ""), ("floating", "above"), ("addEnclosure", ""), ("enclosure", ""),
                ("source", "default"), ("jumpTo", 0), ("articleId", 0), ("url", ""), ("target", ""),
                ("cssClass", ""), ("noComments", ""), ("featured", ""), ("published", 1), ("start", ""),
                ("stop", ""), ("content", "[]")]
BLOG_HOST = "https://sample-site.example"

FMT = "%Y-%m-%d %H:%M:%S"
ISO_KEYS = {"course_date", "flatrate_begin", "flatrate_end"}
UNIX_KEYS = {"date", "tstamp"}
OFFSET = re.compile(r"^@([+-]?\d+)(?: (\d{1,2}):(\d{2}))?$")
MODIFIED_RE = re.compile(r"^\d{4}-\d\d-\d\d \d\d:\d\d:\d\d$")


def now():
    return dt.datetime.now().strftime(FMT)


def iso(start_date):  # "yyyy-MM-dd HH:mm:ss" -> "yyyy-MM-ddTHH:mm:ss+00:00"
    return start_date.replace(" ", "T") + "+00:00"


def resolve(value, key=None):
    """Resolves the "@N HH:MM" notation everywhere inside value."""
    if isinstance(value, dict):
        return {k: resolve(v, k) for k, v in value.items()}
    if isinstance(value, list):
        return [resolve(v, key) for v in value]
    m = OFFSET.match(value) if isinstance(value, str) else None
    if not m:
        return value
    day = dt.date.today() + dt.timedelta(days=int(m[1]))
    t = dt.datetime.combine(day, dt.time(int(m[2] or 0), int(m[3] or 0)))
    if key in ISO_KEYS:
        return t.strftime("%Y-%m-%dT%H:%M:%S+00:00")
    if key in UNIX_KEYS:
        return int(t.timestamp())
    return t.strftime(FMT)


def png(rgb, size=32):
    """A solid square as PNG bytes."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    raw = (b"\x00" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Store:
    def __init__(self, seed_path):
        self.seed_path = seed_path
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        with open(self.seed_path, encoding="utf-8") as f:
            seed = json.load(f)
        seed.pop("_about", None)
        self.data = {}
        self.update(seed)

    def update(self, values):
        """Replaces top-level keys, resolving dates and filling the columns of table rows."""
        yesterday = (dt.date.today() - dt.timedelta(days=1)).strftime(FMT[:8]) + " 00:00:00"
        for key, value in values.items():
            value = resolve(value)
            if key in COLUMNS:
                # extra columns (a schema change) and the server-side fields of users follow
                value = [dict({c: r.get(c, d) for c, d in COLUMNS[key]}, **r) for r in value]
                for r in value:
                    r["modified"] = r["modified"] or yesterday
            elif key == "news":
                value = [{c: r.get(c, d) for c, d in NEWS_COLUMNS} for r in value]
                for r in value:
                    r["tstamp"] = r["tstamp"] or r["date"]
                    r["time"] = r["time"] or r["date"]
            self.data[key] = value
        for key, fk in (("usedUnitUsers", "appcourses_id"), ("usedUnitUsersEvents", "appcourse_id")):
            for r in self.data.get(key, []):
                course = self.get("appcourses", r[fk]) or {}
                if r["region_id"] is None:
                    r["region_id"] = course.get("region_id")
                if r["course_date"] is None and course.get("start_date"):
                    r["course_date"] = course["start_date"] if key == "usedUnitUsers" else iso(course["start_date"])
                if key == "usedUnitUsers" and r["duration"] is None:
                    r["duration"] = course.get("duration", 0)

    # --- table helpers ---
    def rows(self, table):
        return self.data.setdefault(table, [])

    def get(self, table, row_id):
        return next((r for r in self.rows(table) if str(r["id"]) == str(row_id)), None)

    def insert(self, table, **values):
        row = {c: values.get(c, d) for c, d in COLUMNS[table]}
        row["id"] = max([r["id"] for r in self.rows(table)] + [0]) + 1
        row["modified"] = now()
        if table == "users":
            row["username"], row["password"] = values["username"], values["password"]
        self.rows(table).append(row)
        return row

    @staticmethod
    def touch(row, **values):
        row.update(values)
        row["modified"] = now()

    def public(self, table, row):
        return {c: v for c, v in row.items() if c not in ("username", "password", "code", "trainercode")}  # server-side

    # --- users ---
    def login(self, form):
        return next((u for u in self.rows("users") if u.get("username") == form.get("username")
                     and u.get("password") == form.get("password") and form.get("username")), None)

    def user_by_hash(self, h):
        for u in self.rows("users"):
            for salt in SALTS:
                if hashlib.sha256((str(u["id"]) + salt).encode()).hexdigest() == h:
                    return u
        return None

    @staticmethod
    def regions_of(user):
        return {int(x) for x in re.findall(r"\d+", user.get("allowed_region") or "")}

    def user_rows(self, table, user):
        if user is None:
            return []
        if user["role_id"] == CUSTOMER:
            key = "id" if table == "users" else "user_id"
            return [r for r in self.rows(table) if r[key] == user["id"]]
        if table == "users":
            return self.rows(table)
        regions = self.regions_of(user)
        return [r for r in self.rows(table) if r["region_id"] in regions]

    # --- bookings ---
    def course_type(self, course):
        for t in self.rows("types"):
            if t["openID"] == course["type"]:
                return "open"
            if t["closedID"] == course["type"]:
                return "closed"
        return None

    def active_events(self, course_id, user_id=None, waitinglist=None):
        return [e for e in self.rows("usedUnitUsersEvents") if e["appcourse_id"] == course_id and e["status"] == 0
                and (user_id is None or e["user_id"] == user_id)
                and (waitinglist is None or e["waitinglist"] == waitinglist)]

    def booked(self, course_id, user_id):
        return [b for b in self.rows("usedUnitUsers") if b["appcourses_id"] == course_id
                and b["user_id"] == user_id and b["status"] == 0]

    def is_full(self, course):
        return len(self.active_events(course["id"], waitinglist=0)) >= course["max_users"]

    def has_flatrate(self, user_id, course):
        start = iso(course["start_date"])
        for f in self.rows("flatrates"):
            item = self.get("items", f["item_id"])
            if (f["user_id"] == user_id and f["active"] is True and f["region_id"] == course["region_id"]
                    and item and item["deleted"] == 0 and item["flatrate_begin"] <= start <= item["flatrate_end"]):
                return True
        return False

    def units_left(self, user_id, region_id):
        """Units bought minus active unit bookings, as DBQuerys.countCards counts them (including
        the one free trial course of a new user: the first active booking with duration 0)."""
        bought = sum(a["units"] or 0 for a in self.rows("users_articles")
                     if a["user_id"] == user_id and a["region_id"] == region_id)
        used = [b for b in self.rows("usedUnitUsers") if b["user_id"] == user_id and b["status"] == 0
                and b["flatrate"] == 0]
        left = bought - len([b for b in used if b["region_id"] == region_id])
        user = self.get("users", user_id)
        trial = sorted((b for b in used if b["duration"] == 0), key=lambda b: b["id"])
        if user and user["isnew"] == 1 and trial and trial[0]["region_id"] == region_id:
            left += 1
        return left

    def book(self, user_id, course, flatrate=0, duration=None):
        if duration is None:
            duration = course["duration"]
        self.insert("usedUnitUsers", user_id=user_id, appcourses_id=course["id"], region_id=course["region_id"],
                    flatrate=flatrate, duration=duration, course_date=course["start_date"])
        waiting = self.active_events(course["id"], user_id, waitinglist=1)
        if waiting:  # a place from the waiting list
            self.touch(waiting[0], waitinglist=0)
        else:
            self.insert("usedUnitUsersEvents", user_id=user_id, appcourse_id=course["id"],
                        region_id=course["region_id"], course_date=iso(course["start_date"]))

    def course_error(self, course):
        if not course or course["deleted_at"] is not None or course["start_date"] < now():
            return 200, "Der Kurs findet nicht mehr statt. Die Kursliste wird aktualisiert."
        if self.is_full(course):
            return 203, "Der Kurs ist bereits voll."
        return None


def as_int(value, default=None):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1"
    store = None  # set in main()

    # --- request parsing ---
    def parse(self):
        path, _, query = self.path.partition("?")
        path, _, path_query = path.partition("&")  # Rest GETs: /x.json&userid=H&modified=M
        # Volley's queries (app=true first; api.php's arrives as "?app=true...") encode spaces as '+'
        unq = unquote_plus if query.lstrip("?").startswith("app=") else unquote
        params = {}
        for part, dec in [(p, unq) for p in query.split("&")] + [(p, unquote) for p in path_query.split("&")]:
            if part:
                k, _, v = part.partition("=")
                params[dec(k).lstrip("?")] = dec(v)
        self.segments = [unquote(s) for s in path.split("/") if s]
        self.params = params
        self.form = {}
        self.body = b""
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size + 2)[:size]
                if not size:
                    break
                self.body += chunk
        else:
            self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            self.form = self.multipart(ctype)
        elif ctype.startswith("application/x-www-form-urlencoded"):
            try:
                self.form = dict(parse_qsl(self.body.decode("ascii"), keep_blank_values=True, errors="strict"))
            except UnicodeError:  # not UTF-8 encoded
                self.form = dict(parse_qsl(self.body.decode("latin-1"), keep_blank_values=True, encoding="latin-1"))

    def multipart(self, ctype):
        boundary = re.search(r'boundary="?([^";]+)"?', ctype)[1].encode()
        form = {}
        for part in self.body.split(b"--" + boundary)[1:]:
            head, _, content = part.partition(b"\r\n\r\n")
            name = re.search(rb'name="([^"]*)"', head)
            if not name:
                continue
            if b"filename=" in head:
                form[name[1].decode()] = "<file of %d bytes>" % len(content)
            else:
                form[name[1].decode()] = content.rstrip(b"\r\n").decode("utf-8")
        return form

    # --- responses ---
    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def text(self, s, ctype="text/plain; charset=utf-8", code=200):
        self.send(code, s.encode(), ctype)

    def do_GET(self):
        self.handle_any()

    def do_POST(self):
        self.handle_any()

    def handle_any(self):
        self.parse()
        seg = self.segments
        names = ["_".join(seg[:2]), seg[0]] if seg else ["root"]
        routes = [getattr(self, "r_" + re.sub(r"\W", "_", n), None) for n in names]
        route = next((r for r in routes if r), None)
        if len(seg) == 1 and seg[0] in TABLE_OF_PATH:
            route = lambda: self.table(TABLE_OF_PATH[seg[0]])  # noqa: E731
        with self.store.lock:
            fault = self.store.data.get("faults", {}).get("/".join(seg))
            if fault and fault["times"] > 0:
                fault["times"] -= 1
                return self.json({"msg": fault["msg"]} if "msg" in fault else {}, fault["status"])
            if route is None:
                return self.json({"msg": "Nicht gefunden: /" + "/".join(seg)}, 404)
            try:
                return route()
            except Exception as e:  # a bad request or test data: answer instead of dropping the connection
                traceback.print_exc()
                return self.json({"msg": "Serverfehler: %r" % e}, 500)

    # --- sync ---
    def r_root(self):
        self.json({"modified": now()})

    def r_status_html(self):
        self.json(self.store.data["status"])

    def table(self, table):
        st = self.store
        rows = st.rows(table) if table in PUBLIC else st.user_rows(table, st.user_by_hash(self.params.get("userid", "")))
        since = self.params.get("modified", "")
        if MODIFIED_RE.match(since):
            rows = [r for r in rows if r["modified"] >= since]
        self.json({table: [st.public(table, r) for r in rows]})

    def r_api_php(self):
        if self.params.get("action") != "news":
            return self.json({"msg": "Unbekannte Aktion"}, 404)
        self.json({"news": self.store.data.get("news", [])})  # always whole: the app replaces the table

    # --- users ---
    def r_users_getProfile(self):
        u = self.store.login(self.form)
        if not u:
            return self.json({"error": "wrong login", "status": "Benutzername oder Passwort falsch"})
        self.json({"getprofile": {"id": str(u["id"]), "firstname": u["firstname"], "lastname": u["lastname"],
                                  "mobile": u["mobile"], "region_marker": u["region_marker"],
                                  "subscribe": "1" if u["subscribe"] else "0"}})

    def r_apiBuggy_php(self):
        st, p = self.store, {**self.params, **self.form}
        if p.get("action") == "addUser":
            need = ("username", "password", "firstname", "lastname", "email", "mobile")
            if any(not p.get(k) for k in need):
                return self.json({"error": "Es müssen alle Pflichtfelder ausgefüllt werden."})
            for u in st.rows("users"):
                if (u.get("username") or "").lower() == p["username"].lower() or u["email"].lower() == p["email"].lower():
                    return self.json({"error": "Der Benutzername oder die E-Mail existiert bereits."})
            u = st.insert("users", username=p["username"], password=p["password"], firstname=p["firstname"],
                          lastname=p["lastname"], email=p["email"], mobile=p["mobile"], phone=p.get("phone", ""),
                          role_id=CUSTOMER, region_marker=as_int(p.get("region_marker"), 0), isnew=1,
                          subscribe=1 if p.get("subscribe") == "1" else 0)
            return self.json({"adduser": {"status": "success", "id": str(u["id"])}})
        if p.get("action") == "updateprofile":
            u = st.login(p)
            field, value = p.get("actionUpdate"), p.get("actionValue", "")
            if not u:
                return self.json({"updateprofile": {"status": "Benutzername oder Passwort falsch"}})
            if field not in ("firstname", "lastname", "mobile", "subscribe"):
                return self.json({"updateprofile": {"status": "Unbekanntes Feld"}})
            st.touch(u, **{field: (1 if value == "1" else 0) if field == "subscribe" else value})
            return self.json({"updateprofile": {"status": "updated"}})
        self.json({"msg": "Unbekannte Aktion"}, 404)

    # --- courses ---
    def r_used_unit_users_addUserToCourse(self):
        st, f = self.store, self.form
        me = st.login(f)
        user = st.get("users", f.get("user_id"))
        trainer = "trainer_id" in f
        if not me or not user or (trainer and me["role_id"] == CUSTOMER) or (not trainer and me is not user):
            return self.json({"statuscode": 401, "message": "Benutzername oder Passwort falsch."})
        course = st.get("appcourses", f.get("appcourse_id"))
        error = st.course_error(course)
        if error:
            return self.json({"statuscode": error[0], "message": error[1]})
        if st.booked(course["id"], user["id"]):
            return self.json({"statuscode": 204, "message": "Du bist bereits für diesen Kurs angemeldet."})
        if trainer:
            if "gift" in f:  # free: flagged like a flatrate booking so it uses no unit
                st.book(user["id"], course, flatrate=1)
            else:  # flatrate, else a unit (the count may go below zero)
                st.book(user["id"], course, flatrate=1 if st.has_flatrate(user["id"], course) else 0)
            return self.json({"statuscode": 100, "message": "%s %s wurde zum Kurs hinzugefügt."
                                                             % (user["firstname"], user["lastname"])})
        if st.course_type(course) == "closed":
            if not f.get("paymenttype"):
                return self.json({"statuscode": 302, "message": "Bitte wähle eine Zahlungsart."})
            st.insert("users_articles", user_id=user["id"], item_id=0, region_id=course["region_id"], units=1,
                      paymenttype=f["paymenttype"], price=str(course["price"]))
            st.book(user["id"], course)
            return self.json({"statuscode": 100, "message": "Du hast den Kurs gebucht und bist angemeldet."})
        if st.has_flatrate(user["id"], course):
            st.book(user["id"], course, flatrate=1)
            return self.json({"statuscode": 201, "message": "Du wurdest mit deiner Flatrate angemeldet."})
        if st.units_left(user["id"], course["region_id"]) > 0:
            st.book(user["id"], course)
            return self.json({"statuscode": 100, "message": "Du wurdest erfolgreich zum Kurs angemeldet."})
        self.json({"statuscode": 301, "message": "Du hast keine Kurseinheiten für diese Region."})

    def r_used_unit_users_setStatusByAppcoursesIdNew(self):
        st, f = self.store, self.form
        me, user = st.login(f), st.get("users", f.get("user_id"))
        if not me or not user or (me is not user and me["role_id"] == CUSTOMER):
            return self.json({"status": "Benutzername oder Passwort falsch.", "success": 0})
        course = st.get("appcourses", f.get("appcourses_id"))
        if course and me["role_id"] == CUSTOMER and course["start_date"] < now():
            return self.json({"status": "Der Kurs hat bereits stattgefunden.", "success": 0})
        cid = course["id"] if course else None
        rows = st.booked(cid, user["id"]) + st.active_events(cid, user["id"])
        if not rows:
            return self.json({"status": "Keine Anmeldung für diesen Kurs gefunden.", "success": 0})
        for r in rows:
            st.touch(r, status=1, comment=f.get("comment") or r["comment"])
        by_trainer = f.get("trainer") == "true"
        self.json({"status": "Der Teilnehmer wurde abgemeldet." if by_trainer else "Du wurdest vom Kurs abgemeldet.",
                   "success": 1})

    def r_used_unit_users_setUserPresent(self):
        row = self.store.get("usedUnitUsersEvents", self.segments[-1]) if len(self.segments) == 3 else None
        if not row:
            return self.json({"status": "Eintrag nicht gefunden.", "success": 0})
        present = 1 if self.form.get("present") == "1" else 0
        self.store.touch(row, present=present)
        self.json({"status": "Anwesend gespeichert." if present else "Abwesend gespeichert.", "success": 1})

    def r_used_unit_users_addUserTrainer(self):
        st, f = self.store, self.form
        user = st.get("users", f.get("user_id"))
        if not st.login(f) or not user:
            return self.json({"status": "Benutzername oder Passwort falsch.", "success": 0})
        course = next((c for c in st.rows("appcourses") if str(c["course_id"]) == f.get("course_id")
                       and c["start_date"] == f.get("course_date")), None)
        error = st.course_error(course)
        if error:
            return self.json({"status": error[1], "success": 0})
        if st.booked(course["id"], user["id"]):
            return self.json({"status": "Bereits für diesen Kurs angemeldet.", "success": 0})
        st.book(user["id"], course, duration=as_int(f.get("duration"), course["duration"]))
        self.json({"status": "%s %s wurde zum Kurs hinzugefügt." % (user["firstname"], user["lastname"]), "success": 1})

    def r_waitinglists_addSmartphone(self):
        st, f = self.store, self.form
        user, course = st.get("users", f.get("user_id")), st.get("appcourses", f.get("appcourse_id"))
        if not user or not course or course["deleted_at"] is not None or course["start_date"] < now():
            return self.json({"status": "Der Kurs oder Nutzer wurde nicht gefunden."})
        if st.booked(course["id"], user["id"]):
            return self.json({"status": "Du bist bereits für diesen Kurs angemeldet."})
        if st.active_events(course["id"], user["id"], waitinglist=1):
            return self.json({"status": "Du stehst bereits auf der Warteliste."})
        st.insert("usedUnitUsersEvents", user_id=user["id"], appcourse_id=course["id"], region_id=course["region_id"],
                  waitinglist=1, course_date=iso(course["start_date"]))
        self.json({"status": "Du stehst jetzt auf der Warteliste. Wir melden uns, sobald ein Platz frei wird."})

    # --- shop ---
    def r_Trainer_checkTrainerPin(self):
        pins = self.store.data.get("trainer_pins", {})
        ok = len(self.segments) == 4 and pins.get(self.segments[2]) == self.segments[3]
        self.text("true" if ok else "false")

    def order(self, gift):
        st, f = self.store, self.form
        user, item = st.get("users", f.get("user_id")), st.get("items", f.get("item_id"))
        region = as_int(f.get("region_id"))
        if not user or not item or item["deleted"] != 0 or region is None:
            return self.json({"status": "error", "message": "Nutzer, Artikel oder Region nicht gefunden."})
        if gift:
            gifts = st.data.setdefault("gifts", [])
            code = "G%06d" % (100001 + len(gifts))
            gifts.append({"code": code, "units": item["units"], "region_id": region, "item_id": item["id"],
                          "bought_by": user["id"], "paymenttype": f.get("paymenttype", ""),
                          "price": f.get("price", ""), "used_by": None, "used_at": None})
            return self.json({"status": "success", "code": code})
        row = st.insert("users_articles", user_id=user["id"], item_id=item["id"], region_id=region,
                        units=item["units"], paymenttype=f.get("paymenttype", ""), price=f.get("price", item["price"]))
        row["code"] = f.get("code")  # trainer pin used (1) or not (0); kept on the server, not synced
        row["trainercode"] = f.get("trainercode")  # the pin itself, for the server to check
        if item["shopcategory_id"] == 6:
            st.insert("flatrates", user_id=user["id"], item_id=item["id"], region_id=region, active=True)
        self.json({"status": "success"})

    def r_users_articles_add(self):
        self.order(gift=False)

    def r_gifts_add(self):
        self.order(gift=True)

    def r_gifts_useGift(self):
        st, p = self.store, self.params
        code = (p.get("gift_code") or "").strip().upper()
        gift = next((g for g in st.data.get("gifts", []) if g["code"].upper() == code), None)
        user = st.get("users", p.get("user_id"))
        region = as_int(p.get("region_id")) if code.startswith("W") else gift and gift["region_id"]
        if not gift:
            return self.json({"status": "Dieser Gutscheincode ist ungültig.", "success": 0})
        if gift["used_by"] is not None:
            return self.json({"status": "Dieser Gutschein wurde bereits eingelöst.", "success": 0})
        if not user:
            return self.json({"status": "Bitte melde dich an, um den Gutschein einzulösen.", "success": 0})
        if region is None or not st.get("shops", region):
            return self.json({"status": "Bitte wähle eine Region für diesen Gutschein aus.", "success": 0})
        st.insert("users_articles", user_id=user["id"], item_id=gift["item_id"] or 0, region_id=region,
                  units=gift["units"], paymenttype="Gutschein " + gift["code"], price="0,00")
        gift.update(used_by=user["id"], used_at=now(), region_id=region)
        self.json({"status": "Der Gutschein wurde eingelöst: %d Kurseinheiten." % gift["units"], "success": 1})

    def r_items_paypal(self):
        title = "Artikel"
        if len(self.segments) > 3 and self.segments[2] == "ARTICLE":
            item = self.store.get("items", self.segments[3])
            title = item["title"] if item else title
        self.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Bezahlung (Stand-in)</title></head>"
                  "<body><h1>Bezahlung: %s</h1><p>Dies ist ein Stand-in des Zahlungsdienstes für lokale Tests. "
                  "Hier wird nie bezahlt und keine Zahlung bestätigt.</p></body></html>" % escape(title),
                  "text/html; charset=utf-8")

    def r_images(self):
        m = re.fullmatch(r"(\d+)\.png", self.segments[-1]) if len(self.segments) == 2 else None
        if not m or not self.store.get("images", m[1]):
            return self.json({"msg": "Bild nicht gefunden"}, 404)
        colors = [(233, 30, 99), (0, 150, 136), (255, 152, 0), (63, 81, 181), (139, 195, 74)]
        self.send(200, png(colors[int(m[1]) % len(colors)]), "image/png")

    # --- support, blog ---
    def r_bugs_add(self):
        bugs = self.store.data.setdefault("bugs", [])
        bugs.append({"id": len(bugs) + 1, "received": now(), **self.form})
        self.json({"status": "success"})

    def r_blog_feed(self):
        items = ""
        for post in self.store.data.get("blog", []):
            when = dt.datetime.strptime(post["pub_date"], FMT).astimezone()
            items += ("<item><title>%s</title><link>%s/blog/%s/</link><pubDate>%s</pubDate>"
                      "<description><![CDATA[%s]]></description></item>\n"
                      % (escape(post["title"]), BLOG_HOST, post["slug"], email.utils.format_datetime(when),
                         post["description"]))
        self.text('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>Blog</title>'
                  "<link>%s/blog/</link><description>Blog (Stand-in)</description>\n%s</channel></rss>\n"
                  % (BLOG_HOST, items), "application/rss+xml; charset=utf-8")

    def r_blog(self):
        post = next((p for p in self.store.data.get("blog", []) if p["slug"] == self.segments[-1]), None)
        if not post:
            return self.json({"msg": "Beitrag nicht gefunden"}, 404)
        self.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1>%s"
                  "</body></html>" % (escape(post["title"]), escape(post["title"]), post["content"]),
                  "text/html; charset=utf-8")

    # --- test hooks ---
    def r___reset(self):
        self.store.reset()
        self.json({"status": "reset"})

    def r___data(self):
        if self.command == "POST":
            values = json.loads(self.body or b"{}")
            self.store.update(values)
            return self.json({"status": "updated", "keys": sorted(values)})
        self.json(self.store.data)


class Server(ThreadingHTTPServer):
    daemon_threads = True
    context = None

    def finish_request(self, request, client_address):
        try:  # TLS handshake in the request's own thread
            request = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(request, client_address, self)
        finally:
            request.close()


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    args = ap.parse_args()
    Handler.store = Store(args.data)
    server = Server((args.bind, args.port), Handler)
    server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.context.load_cert_chain(args.cert, args.key)
    print("stand-in backend on https://%s:%d, data %s" % (args.bind, args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
