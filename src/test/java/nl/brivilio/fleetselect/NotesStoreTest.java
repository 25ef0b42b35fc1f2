package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesStoreTest {

    @Test
    public void eachUserAndServerKeepsItsOwnNotes() throws Exception {
        Context context = StubServerRule.context();
        StubServerRule.logIn("dealer1", "welkom1");
        // The cache is static: start from an empty store.
        NotesStore.clearNotes(context);
        NotesStore.loadNotes(context).put("7001", "Lak dof");
        NotesStore.saveNotes(context);

        StubServerRule.logIn("dealer2", "welkom2");
        assertFalse(NotesStore.loadNotes(context).has("7001"));
        NotesStore.loadNotes(context).put("7002", "Kras");
        NotesStore.saveNotes(context);

        FleetApi.setServerName(context, "test");
        StubServerRule.logIn("dealer1", "welkom1");
        assertEquals(0, NotesStore.loadNotes(context).length());

        FleetApi.setServerName(context, "live");
        assertEquals("Lak dof", NotesStore.loadNotes(context).optString("7001"));
        assertFalse(NotesStore.loadNotes(context).has("7002"));

        // Clearing removes only this user's notes.
        NotesStore.clearNotes(context);
        assertEquals(0, NotesStore.loadNotes(context).length());
        StubServerRule.logIn("dealer2", "welkom2");
        assertEquals("Kras", NotesStore.loadNotes(context).optString("7002"));
    }
}
