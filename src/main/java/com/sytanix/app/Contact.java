/*
 * Shows either an information section or a contact form, depending on boolean extras in the
 * launching Intent. Only the contact flag changes the layout here: it hides the other section and
 * shows the form. The floating button reads the three text fields and builds an email Intent with
 * fixed recipients, a fixed subject and a body that combines the inputs. It offers that Intent
 * through a chooser and closes this screen.
 */
package com.sytanix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact extends AppCompatActivity {

    LinearLayout otherLayout;
    LinearLayout contactLayout;

    TextView contentText;

    EditText nameInput;
    EditText emailInput;
    EditText messageInput;

    String nameText;
    String emailText;
    String messageText;

    Boolean showContact;
    Boolean showFaq;
    Boolean showAbout;
    Boolean showTerms;
    Boolean showTeam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        otherLayout = (LinearLayout) findViewById(R.id.other);
        contactLayout = (LinearLayout) findViewById(R.id.contact);


        Intent i = getIntent();
        // Each flag defaults to false when its extra is missing. Of these, only showContact is
        // read in this class.
        showContact = i.getBooleanExtra("contact", false);
        showFaq = i.getBooleanExtra("faq", false);
        showAbout = i.getBooleanExtra("abt", false);
        showTerms = i.getBooleanExtra("terms", false);
        showTeam = i.getBooleanExtra("team", false);

        contentText = (TextView) findViewById(R.id.contentc);

        nameInput = (EditText) findViewById(R.id.name);
        emailInput = (EditText) findViewById(R.id.email);
        messageInput = (EditText) findViewById(R.id.message);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                nameText = nameInput.getText().toString();
                emailText = emailInput.getText().toString();
                messageText = messageInput.getText().toString();

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact1@mail.example", "contact2@mail.example", "contact3@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Query/Suggestion about ExampleNews android app");
                // Empty fields still produce the labelled sections, with nothing after each
                // heading.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Name: \n"+nameText+"\n\nEmail: \n"+emailText+"\n\nQuery/Suggestion: \n"+ messageText);

                // The message/rfc822 type makes the chooser list apps that handle email messages.
                emailIntent.setType("message/rfc822");

                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                // The chooser is started before finish, so the screen closes while the user picks
                // an app and the typed text is not kept.
                finish();
                Toast.makeText(Contact.this, "Select an email app", Toast.LENGTH_SHORT).show();
            }
        });

        // showContact was assigned from getBooleanExtra above, so unboxing it here never meets
        // null.
        if (showContact) {
            otherLayout.setVisibility(View.GONE);
            contactLayout.setVisibility(View.VISIBLE);
            fab.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, but the switch has a single case, so either way the method
                // returns the superclass result.
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
