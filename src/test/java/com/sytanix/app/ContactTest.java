/*
 * Checks the contact route from the main screen. The test selects MainActivity's contact item,
 * builds Contact from the intent that was started, and checks that only the contact panel is
 * visible. It then fills the three fields and taps the send button, expecting a chooser that wraps
 * an ACTION_SEND email of type message/rfc822 to three recipients, with the fields laid out in its
 * body. The Contact screen must also be finishing afterwards.
 */
package com.sytanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.sytanix.app.support.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact form sends its three fields as an email intent through a chooser. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * Must match MainActivity.MENU_CONTACT, since the item is selected by id rather than by title.
     */
    private static final int MENU_CONTACT = 11; // MainActivity's "Contact" item

    @Test
    public void sendBuildsTheEmailWithTheTypedFields() {
        Site.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(MENU_CONTACT);
        // Building Contact from the intent MainActivity started passes it the "contact" extra,
        // which decides the panels checked next.
        Contact contact = Robolectric.buildActivity(Contact.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, contact.findViewById(R.id.contact).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.other).getVisibility());

        ((EditText) contact.findViewById(R.id.name)).setText("Dana Fox");
        ((EditText) contact.findViewById(R.id.email)).setText("dana@mail.example");
        ((EditText) contact.findViewById(R.id.message)).setText("Please add a dark theme.");
        contact.findViewById(R.id.fab).performClick();

        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"contact1@mail.example", "contact2@mail.example", "contact3@mail.example"},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Each label is followed by ": " and a line break, then the typed value, with a blank line
        // between fields.
        assertEquals("Name: \nDana Fox\n\nEmail: \ndana@mail.example\n\nQuery/Suggestion: \nPlease add a dark theme.",
                email.getStringExtra(Intent.EXTRA_TEXT));
        // Contact closes itself once the chooser is started.
        assertTrue(contact.isFinishing());
    }
}
