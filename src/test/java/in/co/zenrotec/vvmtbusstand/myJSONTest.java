package in.co.zenrotec.vvmtbusstand;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class myJSONTest {
    @Test
    public void buildersGiveTheirKeys() {
        assertEquals("{\"busStand\":\"7\",\"routeId\":\"101\",\"busName\":\"MH12AB1234\",\"dateTime\":\"2026-12-12 9:5:00\",\"ip\":\"10.0.0.2\"}",
                new myJSON().CreateJSON("7", "101", "MH12AB1234", "2026-12-12 9:5:00", "10.0.0.2"));
        assertEquals("{\"user\":\"operator\",\"password\":\"secret1\"}", new myJSON().CreateJSON2("operator", "secret1"));
        assertEquals("{\"id\":\"5\"}", new myJSON().CreateJSON("5"));
        assertEquals("{\"id0\":\"a\",\"id1\":\"b\"}", new myJSON().CreateJSON(new String[] {"a", "b"}));
        assertEquals("{\"rfid\":\"R1\",\"school\":\"S1\",\"pickup_lat\":\"1.5\",\"pickup_long\":\"2.5\",\"drop_lat\":\"3.5\",\"drop_long\":\"4.5\"}",
                new myJSON().CreatepickupDrop("R1", "S1", "1.5", "2.5", "3.5", "4.5"));
    }
}
