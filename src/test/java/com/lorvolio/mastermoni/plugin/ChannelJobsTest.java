package com.lorvolio.mastermoni.plugin;

import static com.lorvolio.mastermoni.device.DartSide.EVENT_CHANNEL;
import static com.lorvolio.mastermoni.device.DartSide.METHOD_CHANNEL;
import static com.lorvolio.mastermoni.device.DartSide.packets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvolio.mastermoni.BluetoothHelper;
import com.lorvolio.mastermoni.device.DartSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Each job of the method channel, through SplashActivity, both channels and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * The exact status events, matched against dart.events.
     */
    private static final String CONNECTED = "{\"beanType\":\"bleConnectStatus\",\"isConnected\":true}";
    private static final String DISCONNECTED = "{\"beanType\":\"bleConnectStatus\",\"isConnected\":false}";

    /**
     * Stays null if a test fails before building DartSide, which finish() allows for.
     */
    private DartSide dart;

    /**
     * Asserts the synchronous reply to bleConnect, so a test starts connected with its first fetch
     * already settled.
     */
    private DartSide connected(String... packets) throws Exception {
        dart = new DartSide(packets(packets), null);
        assertEquals("success", dart.call("bleConnect", null));
        return dart;
    }

    @After
    public void finish() {
        // finishingTheActivityDisconnectsTheDevice destroys the activity itself, so this check
        // keeps it from being torn down twice.
        if (dart != null && !dart.controller.get().isDestroyed()) {
            dart.finish();
        }
    }

    @Test
    public void startRegistersBothChannelsAndIsBleConnectedFollowsTheDevice() throws Exception {
        dart = new DartSide(packets("bc0614215001"), null);
        // Both handlers are registered just by setting up the activity, before any call is made.
        assertNotNull(dart.messenger().getMessageHandler(METHOD_CHANNEL));
        assertNotNull(dart.messenger().getMessageHandler(EVENT_CHANNEL));
        assertEquals(false, dart.call("isBleConnected", null));

        dart.call("bleConnect", null);
        assertEquals(true, dart.call("isBleConnected", null));
        // With only a settings packet and no stored ones, the power still comes back after
        // connecting.
        assertEquals("80", dart.call("getBleDevicePower", null));
    }

    @Test
    public void bleConnectSendsStatusSettingsAndRecordsThenDeletes() throws Exception {
        connected("bc0512245f32", "ffea05170a0b19", "ffeb4a0246520001", "ffec000001");
        assertEquals(CONNECTED, dart.events.get(0));
        assertEquals("{\"beanType\":\"bleDeviceParams\",\"devicePower\":\"95\",\"strength\":1,\"sensitivity\":3,"
                + "\"delay\":3,\"pcbaVersion\":\"V1.2\",\"firmwareVersion\":\"V1.5\"}", dart.events.get(1));
        assertEquals("{\"beanType\":\"bleEverMinData\",\"everMinDataList\":[{\"date_in_total\":\"2025-11-10\","
                + "\"startTime\":\"23:05\",\"endTime\":\"23:07\",\"snore_count\":10,\"snore_db\":70,"
                + "\"anti_snore_count\":2,\"turnRoundStatus\":0,\"sleepStatus\":2,\"turnRoundCount\":5,"
                + "\"snore_time_unit\":3}]}", dart.lastEvent("bleEverMinData"));
        List<String> commands = dart.device.commands;
        assertEquals("aa00", commands.get(commands.size() - 1));
    }

    @Test
    public void bleDisconnectReportsDisconnected() throws Exception {
        connected("bc0614215001");
        assertEquals("success", dart.call("bleDisconnect", null));
        assertEquals(DISCONNECTED, dart.events.get(dart.events.size() - 1));
        assertFalse(dart.device.isConnected());
    }

    @Test
    public void aDisconnectMidFetchDropsItsPackets() throws Exception {
        // The first fetch is cut after its ffeb packet. After reconnecting, the records must start
        // with the second load's session, so nothing of the cut fetch is carried over.
        connected("bc0614215001", "ffea1e16100c1a", "ffeb82034a300001");
        dart.call("bleDisconnect", null);
        dart.device.load(packets("bc0614215001", "ffea0005110c1a", "ffeb41015a100001", "ffec000001"));
        dart.call("bleConnect", null);
        assertTrue(dart.lastEvent("bleEverMinData").startsWith(
                "{\"beanType\":\"bleEverMinData\",\"everMinDataList\":[{\"date_in_total\":\"2026-12-17\",\"startTime\":\"05:00\""));
    }

    @Test
    public void bleRefreshDataAndBleSetDeviceParamsBeforeConnectingLeaveTheAppRunning() throws Exception {
        // A fresh app process: no characteristics found yet.
        for (String name : new String[] {"mWriteCharacteristic", "mReadCharacteristic"}) {
            // set(null, ...) works only on static fields, and setAccessible lets the test write
            // them whatever their access.
            Field field = BluetoothHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        dart = new DartSide(packets("bc0612244b21"), null);
        // Both calls must still reply success with no characteristics, and the bleConnect after
        // them must work.
        assertEquals("success", dart.call("bleRefreshData", null));
        assertEquals("success", dart.call("bleSetDeviceParams", Map.of("command", "0a03", "type", BluetoothHelper.MESSAGE_SENSITIVITY_COMMAND)));
        assertEquals("success", dart.call("bleConnect", null));
        assertEquals("75", dart.call("getBleDevicePower", null));
    }

    @Test
    public void bleSetDeviceParamsWritesTheCommandOnlyWithAType() throws Exception {
        connected("bc0614215001");
        assertEquals("success", dart.call("bleSetDeviceParams", Map.of("command", "0a03", "type", BluetoothHelper.MESSAGE_SENSITIVITY_COMMAND)));
        // Without a type the reply is failed and nothing is written, so the last command stays
        // 0a03.
        assertEquals("failed", dart.call("bleSetDeviceParams", Map.of("command", "0b04")));
        List<String> commands = dart.device.commands;
        assertEquals("0a03", commands.get(commands.size() - 1));
    }

    @Test
    public void bleDeleteDataClearsTheDevice() throws Exception {
        connected("bc0614215001");
        dart.device.load(packets("bc0614215001", "ffea000a0c0c1a", "ffeb010101010001", "ffec000001"));
        assertEquals("success", dart.call("bleDeleteData", null));
        List<String> commands = dart.device.commands;
        assertEquals("aa00", commands.get(commands.size() - 1));

        dart.call("bleRefreshData", null);
        assertEquals("{\"beanType\":\"bleRefreshStatus\",\"isRefreshSuccess\":false}", dart.lastEvent("bleRefreshStatus"));
    }

    @Test
    public void bleRefreshDataFetchesNewPacketsAndFailsOnNone() throws Exception {
        connected("bc0614215001");
        dart.device.load(packets("bc0614215001", "ffea000a0c0c1a", "ffeb010101010001", "ffec000001"));
        // Counting first keeps only this refresh's events, which are checked in order: status,
        // totals, then records.
        int before = dart.events.size();
        assertEquals("success", dart.call("bleRefreshData", null));
        List<String> after = dart.events.subList(before, dart.events.size());
        assertEquals("{\"beanType\":\"bleRefreshStatus\",\"isRefreshSuccess\":true}", after.get(0));
        assertTrue(after.get(1).contains("\"beanType\":\"bleTotalData\""));
        assertTrue(after.get(2).contains("\"startTime\":\"10:00\",\"endTime\":\"10:02\",\"snore_count\":1"));

        // A second refresh straight after finds nothing new and reports failure.
        dart.call("bleRefreshData", null);
        assertEquals("{\"beanType\":\"bleRefreshStatus\",\"isRefreshSuccess\":false}", dart.lastEvent("bleRefreshStatus"));
    }

    @Test
    public void finishingTheActivityDisconnectsTheDevice() throws Exception {
        connected("bc0614215001");
        assertTrue(dart.device.isConnected());
        dart.finish();
        assertFalse(dart.device.isConnected());
        assertEquals(DISCONNECTED, dart.events.get(dart.events.size() - 1));
    }
}
