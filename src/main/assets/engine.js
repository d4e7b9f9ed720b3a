/*
 * engine.js: Dewey's engine. Engine.kt injects it into a signed-in Schoology page and calls
 * SchoologyEngine.callJSON(op, args), which answers a Promise of the envelope string
 * {"ok":true,"data":…} or {"ok":false,"error":code,"status":…,"message":…} (codes as
 * EngineError.from reads them). School ops read same-origin JSON with the page's session cookie;
 * keys may come back in snake_case (EngineJson.camel turns them to camelCase). courseGrade and
 * planTest are pure grade math on gradebook rows.
 * Written for the script subset every host runs: no async/await, no class, no DOM.
 */
var SchoologyEngine = (function () {
  'use strict';

  /** The A line of the letter scale: category floors are worked out against it. */
  var A_LINE = 93;
  var SCALE = [[93, 'A'], [90, 'A-'], [87, 'B+'], [83, 'B'], [80, 'B-'], [77, 'C+'], [73, 'C'],
    [70, 'C-'], [67, 'D+'], [63, 'D'], [60, 'D-'], [0, 'F']];

  function fail(code, status, message) {
    return { engineError: code, status: status == null ? null : status, message: message == null ? null : message };
  }

  /** The path of an absolute or relative URL ("https://host/a/b?c" gives "/a/b?c"). */
  function pathOf(url) { return String(url || '').replace(/^[a-z][a-z0-9+.-]*:\/\/[^\/]*/i, ''); }

  function query(o) {
    var parts = Object.keys(o).filter(function (k) { return o[k] != null && o[k] !== ''; })
      .map(function (k) { return encodeURIComponent(k) + '=' + encodeURIComponent(o[k]); });
    return parts.length ? '?' + parts.join('&') : '';
  }

  /** GET a same-origin JSON path. A redirect to sign-in or a 401 is a lost session. */
  function get(path) {
    return fetch(path, { credentials: 'include', headers: { Accept: 'application/json' } })
      .then(function (r) {
        if (r.status === 401 || /^\/(login|saml)/.test(pathOf(r.url))) throw fail('login');
        if (r.status === 429) throw fail('ratelimit', 429);
        if (!r.ok) throw fail('http', r.status);
        return r.text();
      }, function (e) { throw fail('network', null, String((e && e.message) || e)); })
      .then(function (text) {
        try { return JSON.parse(text); } catch (e) { throw fail('parse', null, path + ' is not JSON'); }
      });
  }

  function need(args, key) {
    var v = args[key];
    if (v == null || v === '') throw fail('bad_args', null, 'missing ' + key);
    return String(v);
  }

  function page(args) { return args.page == null ? 0 : Number(args.page) || 0; }

  // ── Dates ────────────────────────────────────────────────────────────────
  function two(n) { return (n < 10 ? '0' : '') + n; }

  /** Gradebook wall text, "9/5/25 11:59PM", in the page's zone; "" without a date. */
  function wallText(iso) {
    if (!iso) return '';
    var d = new Date(iso);
    if (isNaN(d.getTime())) return '';
    var h = d.getHours();
    return (d.getMonth() + 1) + '/' + d.getDate() + '/' + two(d.getFullYear() % 100) + ' ' +
      (h % 12 || 12) + ':' + two(d.getMinutes()) + (h < 12 ? 'AM' : 'PM');
  }

  /** Wall text ("9/5/25 11:59PM", or already "2025-09-05T23:59") as "2025-09-05T23:59", else null. */
  function wallIso(s) {
    if (!s) return null;
    if (/^\d{4}-\d\d-\d\d/.test(s)) return s.length > 10 ? s.substring(0, 16) : s;
    var m = /^(\d{1,2})\/(\d{1,2})\/(\d{2,4})(?:\s+(\d{1,2}):(\d\d)\s*([ap]m)?)?/i.exec(String(s).trim());
    if (!m) return null;
    var y = Number(m[3]); if (y < 100) y += 2000;
    var date = y + '-' + two(Number(m[1])) + '-' + two(Number(m[2]));
    if (m[4] == null) return date;
    var h = Number(m[4]);
    if (m[6]) h = h % 12 + (/pm/i.test(m[6]) ? 12 : 0);
    return date + 'T' + two(h) + ':' + m[5];
  }

  // ── Grade math ───────────────────────────────────────────────────────────
  function num(v) { return v == null || v === '' || isNaN(Number(v)) ? null : Number(v); }

  function fmt(n) { return String(Math.round(n * 100) / 100); }

  function letter(pct) {
    if (pct == null) return null;
    for (var i = 0; i < SCALE.length; i++) if (pct >= SCALE[i][0]) return SCALE[i][1];
    return 'F';
  }

  /** "19 / 20" gives 19 of 20; "— / 20" ungraded of 20; "—" ungraded. */
  function score(grade) {
    var m = /^\s*([\d.]+)?[^\d\/]*(?:\/\s*([\d.]+))?/.exec(String(grade || ''));
    return { earned: m && m[1] != null ? Number(m[1]) : null, possible: m && m[2] != null ? Number(m[2]) : null };
  }

  /**
   * Gradebook rows (level course / period / category / item, as the gradebook op answers) as
   * categories and items. opts.weights overrides a category's weight by title.
   */
  function book(rows, weights) {
    var cats = [], items = [], periods = [], cat = null;
    (rows || []).forEach(function (r) {
      if (r.level === 'period') periods.push(r.title);
      else if (r.level === 'category') {
        var w = weights && weights[r.title] != null ? num(weights[r.title]) : num(r.weight);
        cat = { title: r.title, weight: w };
        cats.push(cat);
      } else if (r.level === 'item') {
        if (!cat) { cat = { title: 'Ungraded', weight: null }; cats.push(cat); }
        var s = score(r.grade);
        items.push({ id: String(r.id != null ? r.id : r.title), ci: cats.length - 1, title: r.title || '',
          due: wallIso(r.due), grade: r.grade || '', comment: r.comment || '', rubric: r.rubric || null,
          earned: s.earned, possible: s.possible });
      }
    });
    var weighted = cats.some(function (c) { return c.weight > 0; });
    return { cats: cats, items: items, periods: periods, weighted: weighted };
  }

  function counts(i) { return !i.dropped && i.earned != null && i.possible != null; }

  /** Per-category totals and the course % for the counted entries ({ci, earned, possible}). */
  function tally(b, entries) {
    var cats = b.cats.map(function (c) { return { title: c.title, weight: c.weight, earned: 0, possible: 0 }; });
    entries.forEach(function (e) { cats[e.ci].earned += e.earned; cats[e.ci].possible += e.possible; });
    return { cats: cats, pct: coursePct(b.weighted, cats) };
  }

  function coursePct(weighted, cats) {
    var a = 0, t = 0;
    cats.forEach(function (c) {
      if (!(c.possible > 0)) return;
      if (weighted) { if (c.weight > 0) { a += c.weight * c.earned / c.possible; t += c.weight; } }
      else { a += c.earned; t += c.possible; }
    });
    return t > 0 ? a / t * 100 : null;
  }

  /** Where a linear f(x) (f0 at 0, f1 at top) meets target: out / any / need (x). */
  function solve(f0, f1, top, target) {
    if (f1 == null || f1 < target - 1e-9) return { status: 'out', need: null };
    if (f0 != null && f0 >= target - 1e-9) return { status: 'any', need: null };
    var from = f0 == null ? 0 : f0;
    return { status: 'need', need: f1 === from ? top : top * (target - from) / (f1 - from) };
  }

  function courseGrade(args) {
    var opts = args.opts || {};
    var b = book(args.rows, opts.weights);
    var whatIf = opts.whatIf || {}, drop = (opts.drop || []).map(String);
    b.items.forEach(function (i) {
      var w = whatIf[i.id];
      if (w) { i.earned = num(w.earned); i.possible = num(w.possible) != null ? num(w.possible) : i.possible; }
      i.dropped = drop.indexOf(i.id) >= 0;
    });
    var extras = [];
    (opts.extra || []).forEach(function (x) {
      var ci = b.cats.map(function (c) { return c.title; }).indexOf(x.category);
      if (ci < 0) { b.cats.push({ title: x.category, weight: opts.weights ? num(opts.weights[x.category]) : null }); ci = b.cats.length - 1; }
      if (num(x.earned) != null && num(x.possible) != null) extras.push({ ci: ci, earned: num(x.earned), possible: num(x.possible) });
    });
    var counted = b.items.filter(counts);
    var all = counted.concat(extras);
    var now = tally(b, all);

    var categories = now.cats.map(function (c, ci) {
      var out = { title: c.title, weight: c.weight, earned: c.earned, possible: c.possible,
        pct: c.possible > 0 ? c.earned / c.possible * 100 : null, floor: null, floorStatus: 'none' };
      if (c.possible > 0 && now.pct != null) {
        // The course % with this category's % set to p is linear in p.
        var at = function (p) {
          var cs = now.cats.map(function (k, j) { return j === ci ? { weight: k.weight, earned: k.possible * p / 100, possible: k.possible } : k; });
          return coursePct(b.weighted, cs);
        };
        var s = solve(at(0), at(100), 100, A_LINE);
        out.floorStatus = s.status; out.floor = s.need;
      }
      return out;
    });

    var items = b.items.map(function (i) {
      var impact = null;
      if (counts(i) && now.pct != null) {
        var without = tally(b, all.filter(function (e) { return e !== i; })).pct;
        impact = without == null ? null : now.pct - without;
      }
      return { id: i.id, category: b.cats[i.ci].title, title: i.title, due: i.due, grade: i.grade,
        comment: i.comment, rubric: i.rubric, earned: i.earned, possible: i.possible,
        pct: i.earned != null && i.possible > 0 ? i.earned / i.possible * 100 : null, impact: impact };
    });

    // Running course % by due day; undated work makes one last point without a day.
    var history = [], dated = counted.filter(function (i) { return i.due; })
      .sort(function (x, y) { return x.due < y.due ? -1 : x.due > y.due ? 1 : 0; });
    var undated = counted.filter(function (i) { return !i.due; });
    dated.forEach(function (i, n) {
      var day = i.due.substring(0, 10);
      var last = history[history.length - 1];
      var pct = tally(b, dated.slice(0, n + 1)).pct;
      if (last && last.day === day) { last.pct = pct; last.items.push(i.title); }
      else history.push({ day: day, pct: pct, items: [i.title] });
    });
    if (undated.length) history.push({ day: null, pct: tally(b, counted).pct, items: undated.map(function (i) { return i.title; }) });

    return { period: b.periods.length ? b.periods[0] : null, pct: now.pct, letter: letter(now.pct),
      mode: b.weighted ? 'weighted' : 'points', categories: categories, items: items,
      history: history, periods: b.periods };
  }

  /** The score a new test of `possible` points in `category` needs for the course to reach `target`. */
  function planTest(args) {
    var b = book(args.rows);
    var ci = b.cats.map(function (c) { return c.title; }).indexOf(args.category);
    var possible = num(args.possible), target = num(args.target);
    if (ci < 0 || !(possible > 0) || target == null) return { status: 'none', need: null };
    var counted = b.items.filter(counts);
    var at = function (s) { return tally(b, counted.concat([{ ci: ci, earned: s, possible: possible }])).pct; };
    return solve(at(0), at(possible), possible, target);
  }

  // ── School ops ───────────────────────────────────────────────────────────
  function gradebook(args) {
    return get('/iapi/course/' + encodeURIComponent(need(args, 'sectionId')) + '/grades').then(function (g) {
      var blank = { due: '', grade: '', comment: '' };
      var rows = [Object.assign({ level: 'course', title: 'Course Grade' }, blank)];
      (g.periods || []).forEach(function (p) {
        rows.push(Object.assign({ level: 'period', title: p.title }, blank));
        (p.categories || []).forEach(function (c) {
          rows.push(Object.assign({ level: 'category', title: c.title, weight: num(c.weight) }, blank));
          (c.items || []).forEach(function (i) {
            var row = { level: 'item', id: String(i.id), title: i.title, due: wallText(i.due),
              grade: (i.earned == null ? '—' : fmt(i.earned)) + (i.possible == null ? '' : ' / ' + fmt(i.possible)),
              comment: i.comment || '' };
            if (i.rubric_id) row.rubric = { rubricId: String(i.rubric_id), enrollmentId: String(i.enrollment_id || '') };
            rows.push(row);
          });
        });
      });
      return rows;
    });
  }

  function assignment(args) { return get('/iapi/assignment/' + encodeURIComponent(need(args, 'id'))); }

  var ops = {
    courses: function () { return get('/iapi/course/active').then(function (r) { return r.courses || []; }); },
    todo: function () {
      return get('/iapi/todo').then(function (r) { return { overdue: r.overdue || [], upcoming: r.upcoming || [] }; });
    },
    assignment: assignment,
    /** A quiz reports quiz: true (its state is read through assignment); no dropbox reads no_dropbox. */
    status: function (args) {
      return assignment(args).then(function (a) {
        if (a.quiz) return { state: a.quiz.state === 'submitted' ? 'submitted' : 'not_submitted', quiz: true };
        return a.submission || { state: 'no_dropbox' };
      });
    },
    dropbox: function (args) { return get('/iapi' + pathOf(need(args, 'url'))); },
    rubric: function (args) {
      return get('/iapi/rubric/' + encodeURIComponent(need(args, 'rubricId')) +
        query({ enrollment: args.enrollmentId, item: args.itemId }));
    },
    gradebook: gradebook,
    courseGrade: courseGrade,
    planTest: planTest,
    materials: function (args) {
      return get('/iapi/course/' + encodeURIComponent(need(args, 'sectionId')) + '/materials' + query({ f: args.folderId }));
    },
    /** A material page by its site path; a quiz page is never opened from here. */
    material: function (args) {
      var path = pathOf(need(args, 'path'));
      if (path.charAt(0) !== '/') throw fail('bad_args', null, 'path');
      if (/\/assessment/.test(path)) throw fail('quiz');
      return get('/iapi' + path).then(function (m) { m.url = m.url || path; return m; });
    },
    messages: function (args) { return get('/iapi/messages' + query({ page: page(args) })); },
    message: function (args) { return get('/iapi/messages/' + encodeURIComponent(need(args, 'id'))); },
    notifications: function (args) { return get('/iapi/notifications' + query({ page: page(args) })); },
    feed: function (args) {
      return get('/iapi/group/' + encodeURIComponent(need(args, 'sectionId')) + '/feed' + query({ page: page(args) }));
    }
  };

  function envelope(e) {
    if (e && e.engineError) {
      var out = { ok: false, error: e.engineError };
      if (e.status != null) out.status = e.status;
      if (e.message != null) out.message = e.message;
      return out;
    }
    return { ok: false, error: 'js', message: String((e && e.message) || e) };
  }

  return {
    callJSON: function (op, args) {
      return Promise.resolve().then(function () {
        if (!Object.prototype.hasOwnProperty.call(ops, op)) throw fail('unknown_op', null, 'unknown op ' + op);
        return ops[op](args || {});
      }).then(function (data) {
        return JSON.stringify({ ok: true, data: data === undefined ? null : data });
      }, function (e) { return JSON.stringify(envelope(e)); });
    }
  };
})();
