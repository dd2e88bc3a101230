/*
 * Drives the registration form with submit, which launches MainActivity with no saved
 * registration, fills the four fields in order and clicks register. Each test then checks which
 * field carries the error text. Blank-field checks are answered at once. Answers from a server are
 * awaited on the main looper with idleUntil; they come either from the signage service or from a
 * ScriptedHttpsServer that takes over port 443 for one test.
 */
package com.brivira.breezeplayer2;

import android.widget.EditText;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Register's checks of its fields and how the service's answers land on them. */
public class RegisterRulesTest extends PlayerTest {
    private EditText name;
    private EditText username;
    private EditText password;
    private EditText subdomain;

    /**
     * Values fill name, username, password and subdomain in that order; any fields left out stay
     * empty.
     */
    private void submit(String... values) throws Exception {
        MainActivity activity = start(null, NEW_CHROME);
        name = activity.findViewById(R.id.nameEdit);
        username = activity.findViewById(R.id.usernameEdit);
        password = activity.findViewById(R.id.passwordEdit);
        subdomain = activity.findViewById(R.id.subdomainEdit);
        EditText[] fields = {name, username, password, subdomain};
        for (int i = 0; i < values.length; i++) {
            fields[i].setText(values[i]);
        }
        activity.findViewById(R.id.registerButton).performClick();
    }

    @Test
    public void onlyTheFirstEmptyFieldIsMarked() throws Exception {
        // Username, password and subdomain are all blank, yet only username, the first of them in
        // field order, is expected to be marked.
        submit("Lobby", "", "");
        assertNull(name.getError());
        assertEquals("Field cannot be left blank!", username.getError());
        assertNull(password.getError());
        assertNull(subdomain.getError());
    }

    @Test
    public void invalidLoginLandsOnTheUsername() throws Exception {
        // The service rejects this password, so the error lands on username and no registration
        // file is written.
        signageService();
        submit("Lobby", "demo-user", "wrong", "demo");
        idleUntil(() -> username.getError() != null);
        assertEquals("Invalid username or login.", username.getError());
        assertFalse(new File(app.getFilesDir(), "registration.json").exists());
    }

    private void answeredWith(String status, String body) throws Exception {
        // Destroying the server in the finally block frees port 443, so a later signageService()
        // call can start the service again.
        Process server = scriptedServer(443, status, body);
        try {
            submit("Lobby", "demo-user", "demo-pass", "demo");
            // Username is left out of the wait because no answer sent through here is expected to
            // mark it.
            idleUntil(() -> name.getError() != null || password.getError() != null || subdomain.getError() != null);
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void passwordErrorLandsOnThePassword() throws Exception {
        answeredWith("200", "{\"success\":false,\"error\":\"The password supplied is invalid.\"}");
        assertEquals("Invalid password or login.", password.getError());
        assertNull(username.getError());
    }

    @Test
    public void playerNameErrorLandsOnTheName() throws Exception {
        answeredWith("200", "{\"success\":false,\"error\":\"The player name supplied is invalid.\"}");
        assertEquals("Invalid player name.", name.getError());
    }

    @Test
    public void nonSuccessStatusLandsOnTheSubdomain() throws Exception {
        // An empty body makes the server send headers only, so the 502 status alone must be enough
        // to mark the subdomain.
        answeredWith("502", "");
        assertEquals("Connection to domain was unsuccessful", subdomain.getError());
        assertNull(name.getError());
    }
}
