package braverex.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.loader.JposServiceLoader;
import org.junit.jupiter.api.Test;

/** The JavaPOS loader reads jpos.xml and has Factory build the service an entry names. */
class LoadingTest {

    @Test
    void openReachesTheServiceThatFactoryBuilds() throws Exception {
        CashDrawer drawer = new CashDrawer();
        drawer.open("Drawer");
        assertEquals("Braverex JavaPOS CR Service", drawer.getDeviceServiceDescription());
        drawer.close();
    }

    @Test
    void entriesWithoutAServiceFailToOpenWith104() {
        // the XML loader drops an entry that has no serviceClass: take it out as a config editor would
        JposServiceLoader.getManager().getEntryRegistry().getJposEntry("NoServiceClass").removeProperty("serviceClass");
        for (String name : new String[] {"NoServiceClass", "NotService"}) {
            JposException e = assertThrows(JposException.class, () -> new CashDrawer().open(name));
            assertEquals(104, e.getErrorCode(), name);
        }
    }
}
