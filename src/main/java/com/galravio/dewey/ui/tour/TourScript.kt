/*
 * Builds the guided tour as four ordered step lists (to-do, grades, classes, settings), which
 * `all` joins in that order each time it is read. Each step names its tab and, optionally, a
 * window. It moves on either through a `complete` check or through a `next` button, and the button
 * steps use `Coach.Hint.NONE`. The checks read three kinds of state: a practice item through
 * `app.item`, `Practice.submitted`, and Coach's `seen` keys and `flags`. Most `seen` keys are ids
 * of other steps in this object, so renaming an id means changing every check that names it.
 */
package com.galravio.dewey.ui.tour

import com.galravio.dewey.engine.Practice

/**
 * The overview tour's script, told on pretend data from [Practice], so nothing
 * ever touches a real assignment.
 *
 * A step with a `complete` check moves on once the user does that action in the
 * real UI; a step with a `next` label moves on when its button is tapped.
 */
object TourScript {

    /**
     * Lets the completion checks below call `seen` with a bare key. Every key passed here should
     * match a step id declared in this object, except `settings.page.classes`.
     */
    private fun seen(key: String): Boolean = Coach.seen(key)

    /**
     * Walks practice item 9206 through five steps: check, Submit, dropbox (window 1), Done (window
     * 2), then its row. Each of these tests a different signal: the item's `done` flag, the next
     * step's id being seen, `Practice.submitted` holding "9206", and then the item's `submitted`
     * flag. The `scroll = true` steps target rows 9206 and 9502. Item 9503 completes on `studied`
     * rather than on a hand-in flag.
     */
    private val todo: List<Coach.Step> = listOf(

        Coach.Step(
            text = "Hi, I'm Dewey! This is a pretend week, so nothing you tap here " +
                "touches your real Schoology. Let's try what you'll do every day.",
            hint = Coach.Hint.NONE, next = "Let's go",
        ),
        Coach.Step(
            id = "todo.check.9206",
            text = "You just finished your Bio lab. Tap its circle to mark it Done.",
            complete = { app -> app.item("9206")?.done == true },
            tab = 0,
        ),
        Coach.Step(
            id = "todo.action.9206",
            text = "Done is just for you: your teacher doesn't have it yet. This lab " +
                "goes in a Schoology dropbox, so tap Submit.",
            complete = { seen("dropbox.submit") },
            tab = 0,
        ),
        Coach.Step(
            id = "dropbox.submit",
            text = "This is a pretend Schoology page. On the real one you'd attach " +
                "your file here. Tap Submit.",
            complete = { Practice.submitted.contains("9206") },
            tab = 0, window = 1,
        ),
        Coach.Step(
            id = "dropbox.done",
            text = "Sent! Tap Done. When you close Schoology, Dewey checks it again.",
            complete = { app -> app.item("9206")?.submitted == true },
            tab = 0, window = 2,
        ),
        Coach.Step(
            id = "todo.row.9206",
            text = "The green seal means Schoology has it. Dewey only says Submitted " +
                "when Schoology does.",
            hint = Coach.Hint.NONE, next = "Next",
            scroll = true, tab = 0,
        ),
        Coach.Step(
            id = "todo.row.9502",
            text = "This worksheet went in on paper, so Schoology never sees it. " +
                "Tap Turn in.",
            complete = { app -> app.item("9502")?.turnedIn == true },
            scroll = true, tab = 0,
        ),
        Coach.Step(
            id = "todo.check.9503",
            text = "Tests are never turned in. Tap the circle once you've studied, " +
                "and the night-before reminder stops.",
            complete = { app -> app.item("9503")?.studied == true },
            tab = 0,
        ),
        Coach.Step(
            text = "That's To Do! Circle = done for you. Submit or Turn in = handed " +
                "in. Press and hold any row to pick its status. Now, grades.",
            hint = Coach.Hint.NONE, next = "Next",
        ),
    )

    /**
     * Step ids that interpolate `Practice.chem` must be built the same way as the `seen` key that
     * looks for them. For example, `tab.1` waits for `grades.class.${Practice.chem}`, so both
     * strings must produce identical text. The score step is the only one gated on `Coach.flags`,
     * and it waits for the "whatif" entry. That step's window, 2, sits between the what-if step
     * (window 1) and the bar step (window 3).
     */
    private val grades: List<Coach.Step> = listOf(
        Coach.Step(
            id = "tab.1",
            text = "Tap Grades to see every class's letter.",
            complete = { seen("grades.class.${Practice.chem}") },
            tab = 1,
        ),
        Coach.Step(
            id = "grades.class.${Practice.chem}",
            text = "Every class, and how far it is from an A. Tap Chemistry to see " +
                "every grade in it.",
            complete = { seen("grades.whatif") },
            tab = 1,
        ),
        Coach.Step(
            id = "grades.whatif",
            text = "What-if lets you try scores before they happen. Tap Try what-if scores.",
            complete = { seen("grades.whatifbar") },
            tab = 1, window = 1,
        ),
        Coach.Step(
            id = "grades.score.9504",
            text = "Your Flame Test lab got 18 / 20. Tap the box and type 20 to see " +
                "what full marks would do.",
            complete = { Coach.flags.contains("whatif") },
            tab = 1, window = 2,
        ),
        Coach.Step(
            id = "grades.whatifbar",
            text = "Real \u2192 what-if, right here. It's only a preview: nothing is " +
                "saved, and leaving the class clears it.",
            hint = Coach.Hint.NONE, next = "Next",
            tab = 1, window = 3,
        ),
    )

    /**
     * The opening step accepts either of two keys: the English book's id or `shelf.flat.any`. This
     * means it is also satisfied when the flat-book step's key is already seen. Only the English
     * step sets `grip = true`, and it completes on the flat key alone. After that, the last step
     * waits for a button.
     */
    private val classes: List<Coach.Step> = listOf(
        Coach.Step(
            id = "tab.3",
            text = "Tap Classes. Each class is a book on your shelf.",
            complete = { seen("shelf.book.${Practice.english}") || seen("shelf.flat.any") },
            tab = 3,
        ),
        Coach.Step(
            id = "shelf.book.${Practice.english}",
            text = "Not a real class, like study hall? Press and hold English 10, " +
                "then tap Take off the shelf. (A tap opens its materials.)",
            complete = { seen("shelf.flat.any") }, grip = true,
            tab = 3,
        ),
        Coach.Step(
            id = "shelf.flat.any",
            text = "It lies flat under the shelf now. Press and hold it again to " +
                "put it back.",
            hint = Coach.Hint.NONE, next = "Next",
            tab = 3,
        ),
    )

    /**
     * The unnamed second step is the only one here that needs two conditions at once:
     * `settings.page.classes` must no longer be seen, and `settings.appearance` must be. For
     * example, if both keys are seen, the check stays false. This step also sets no tab and no
     * window. The appearance and notifications steps use windows 2 and 3 on tab 3. The closing
     * step's "Finish" label is the last `next` in `all`.
     */
    private val settings: List<Coach.Step> = listOf(
        Coach.Step(
            id = "gear.classes",
            text = "Last stop: the gear. It opens Settings for the tab you're on. " +
                "Tap it.",
            complete = { seen("settings.page.classes") },
            tab = 3,
        ),
        Coach.Step(
            // Moves on once the user has backed out of the Classes page to the
            // main Settings list.
            text = "These are the Classes settings. Tap the back arrow at the top " +
                "left for the rest of Settings.",
            hint = Coach.Hint.NONE,
            complete = { !seen("settings.page.classes") && seen("settings.appearance") },
            grip = true,
        ),
        Coach.Step(
            id = "settings.appearance",
            text = "Appearance: System, Light or Dark. Change it any time.",
            hint = Coach.Hint.NONE, next = "Next",
            scroll = true, tab = 3, window = 2,
        ),
        Coach.Step(
            id = "settings.notifications",
            text = "Notifications: reminders before work is due, the night before " +
                "a test, and new grades. Pick which ones here.",
            hint = Coach.Hint.NONE, next = "Next",
            scroll = true, tab = 3, window = 3,
        ),
        Coach.Step(
            text = "That's the tour! Your real week is waiting. You can take this " +
                "again from Settings \u2192 Help.",
            hint = Coach.Hint.NONE, next = "Finish",
        ),
    )

    /** The whole tour, in order. */
    val all: List<Coach.Step>
        get() = todo + grades + classes + settings
}
