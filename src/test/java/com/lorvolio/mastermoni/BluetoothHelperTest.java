package com.lorvolio.mastermoni;

import static com.lorvolio.mastermoni.device.DartSide.packets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lorvolio.mastermoni.bean.SnoreDetailBean;
import com.lorvolio.mastermoni.bean.SnoreDetailDataBean;
import com.lorvolio.mastermoni.device.DartSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

/** How BluetoothHelper reads a night's packets, through the start's channels and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {
    /**
     * Set only by records(), which every test here calls; finish() would throw on a null one.
     */
    private DartSide dart;

    /**
     * Builds a fresh DartSide each time, and call() settles the main looper, so the fetch's events
     * are in before lastEvent reads them. With no bleEverMinData event, lastEvent gives null, Gson
     * turns that into null, and getEverMinDataList throws.
     */
    private List<SnoreDetailDataBean> records(String... packets) throws Exception {
        dart = new DartSide(packets(packets), null);
        dart.call("bleConnect", null);
        return new Gson().fromJson(dart.lastEvent("bleEverMinData"), SnoreDetailBean.class).getEverMinDataList();
    }

    @After
    public void finish() {
        dart.finish();
    }

    @Test
    public void nightTotalsSumTheRecordsWithTheDeviceValues() throws Exception {
        List<SnoreDetailDataBean> records = records("bc0315234a20", "ffea1e16100c1a",
                "ffeb7f024821bc013c140a0450300003", "ffec000001");
        // Compared as exact JSON, so field order counts, and so does whether a field is a string
        // or a number.
        assertEquals("{\"beanType\":\"bleTotalData\",\"date\":\"2026-12-16\",\"startRecordTime\":\"22:30\","
                + "\"endRecordTime\":\"22:36\",\"devicePower\":\"74\",\"snore_time\":\"0:8\",\"snore_db\":80,"
                + "\"sleep_level\":\"\",\"snore_count\":133,\"anti_snore_count\":7,\"anti_rate\":\"100%\","
                + "\"turn_rount_count\":6,\"sleep_quality\":100,\"pcba_version\":\"V1.0\",\"firmware_version\":\"V1.4\","
                + "\"strength\":3,\"sensitivity\":0,\"delay\":2}", dart.lastEvent("bleTotalData"));
        assertEquals(3, records.get(0).getSnore_time_unit());
        assertEquals(5, records.get(1).getSnore_time_unit());
        assertEquals(2, records.get(2).getSnore_time_unit());
        assertEquals("74", dart.call("getBleDevicePower", null));
    }

    @Test
    public void eachSessionOfOneFetchGetsItsOwnTotalsAndRecords() throws Exception {
        List<SnoreDetailDataBean> records = records("bc0614215001", "ffea1e16100c1a", "ffeb82034a300001",
                "ffec000000", "ffea0005110c1a", "ffeb41015a100002", "ffec000001");
        assertEquals(1, records.size());
        assertEquals("2026-12-17", records.get(0).getDate_in_total());
        assertEquals("05:00", records.get(0).getStartTime());
        assertTrue(dart.lastEvent("bleTotalData").contains("\"startRecordTime\":\"05:00\",\"endRecordTime\":\"05:02\""));
        assertTrue(dart.lastEvent("bleTotalData").contains("\"snore_count\":1,\"anti_snore_count\":1,"));
    }

    /**
     * Runs under a German locale, and the expected year is read from Calendar when the test runs,
     * so it holds in any year.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void firmwareV13FirstStartPacketTakesThePhonesYear() throws Exception {
        List<SnoreDetailDataBean> records = records("bc0614215010", "ffea631e16100c", "ffeb010101010001", "ffec000001");
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "-12-16", records.get(0).getDate_in_total());
        assertEquals("22:30", records.get(0).getStartTime());
    }

    @Test
    public void unparsedStartFallsBackAndAnAllFfRecordKeepsTheSlots() throws Exception {
        List<SnoreDetailDataBean> records = records("bc0614215001", "ffea1e16100d1a",
                "ffebffffffff01010101020202020003", "ffec000001");
        // The start packet here is not taken, so the expected date is the fallback 2000-01-01, and
        // the record packet led by ffffffff still gives two records.
        assertEquals(2, records.size());
        assertEquals("2000-01-01", records.get(0).getDate_in_total());
        assertEquals("00:02", records.get(0).getStartTime());
        assertEquals("00:06", records.get(1).getEndTime());
    }
}
