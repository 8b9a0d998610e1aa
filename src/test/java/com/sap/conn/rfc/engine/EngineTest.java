/*
 * Runs an accepting and a calling engine against each other. start() binds a loopback acceptor; a
 * daemon thread accepts one WebSocket connection with RfcApi.RfcAccept, then listens and hands
 * every request to a Serve, while the test thread opens the calling handle with RfcApi.RfcOpen.
 * The served queue carries results from the accepting thread to the test: first the accepted
 * handle, then whatever the Serve adds, and finally any Throwable that ends the loop. Call builds
 * the parameter wrappers for the Z_TEST template that both sides pass to RfcGetData, RfcSendData,
 * RfcCall and RfcReceive. The tests cover logon, parameter round trips, raised errors, callbacks
 * and the playback of tRFC and bgRFC units.
 */
package com.sap.conn.rfc.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.rt.AbapFunctionTemplate;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultListMetaData;
import com.sap.conn.jco.rt.DefaultParameterList;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.StaticFunctionTemplates;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcCallbackHandler;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Both ends of a WebSocket connection on loopback, driven through the engine's API. */
public class EngineTest
{
    /** Z_TEST: imports TEXT (CHAR 10) and NUM (INT), exports OUT (STRING), TWICE (INT) and UNASKED (CHAR 4), changing COUNT (INT), tables ONE and TWO of LINE (F CHAR 4) */
    private static final AbapFunctionTemplate Z_TEST;

    static {
        // F is CHAR 4 with the two lengths 4 and 8 at offset 0, so the record lengths equal them;
        // lock() fixes the layout before the tables use it.
        DefaultRecordMetaData line = new DefaultRecordMetaData("LINE", 1);
        line.add("F", AbstractMetaData.TYPE_CHAR, 4, 0, 8, 0);
        line.setRecordLength(4, 8);
        line.lock();
        DefaultListMetaData imports = new DefaultListMetaData("IMPORTS", 2);
        // TEXT takes the lengths 10 and 20 and UNASKED 4 and 8, twice as many for the second
        // length as for CHAR, while INT takes 4 in both.
        imports.add("TEXT", AbstractMetaData.TYPE_CHAR, 10, 20, DefaultListMetaData.IMPORT);
        imports.add("NUM", AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.IMPORT);
        DefaultListMetaData exports = new DefaultListMetaData("EXPORTS", 3);
        // STRING has no fixed length, so both lengths are 0.
        exports.add("OUT", AbstractMetaData.TYPE_STRING, 0, 0, DefaultListMetaData.EXPORT);
        exports.add("TWICE", AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.EXPORT);
        exports.add("UNASKED", AbstractMetaData.TYPE_CHAR, 4, 8, DefaultListMetaData.EXPORT);
        DefaultListMetaData changings = new DefaultListMetaData("CHANGING", 1);
        changings.add("COUNT", AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.CHANGING);
        DefaultListMetaData tables = new DefaultListMetaData("TABLES", 2);
        tables.add("ONE", AbstractMetaData.TYPE_TABLE, line, 0);
        tables.add("TWO", AbstractMetaData.TYPE_TABLE, line, 0);
        Z_TEST = new AbapFunctionTemplate("Z_TEST", imports, exports, changings, tables, null, false);
    }

    /** the parameters of a Z_TEST function, as the engine moves them */
    static class Call
    {
        /**
         * The JCo parameter lists hold the values; the arrays below wrap them for the engine, each
         * Parameter addressing one field of a list by index.
         */
        final DefaultParameterList imports, exports, changings, tables;
        final IRfcParameter[] imp, exp, chg;
        final IRfcTable[] tab;

        /**
         * allExports decides whether UNASKED, export index 2, is among the wrapped exports; the
         * caller in aCallTakesItsParametersThereAndBack leaves it out to see that it is not
         * filled.
         */
        Call(RfcIoOpenCntl cntl, boolean allExports)
        {
            com.sap.conn.jco.JCoFunction f = Z_TEST.getFunction();
            imports = (DefaultParameterList)f.getImportParameterList();
            exports = (DefaultParameterList)f.getExportParameterList();
            changings = (DefaultParameterList)f.getChangingParameterList();
            tables = (DefaultParameterList)f.getTableParameterList();
            // One Converter built on the given handle is shared by every wrapper of this call.
            Converter c = new Converter(cntl);
            imp = new IRfcParameter[] {new Parameter(imports, 0, c), new Parameter(imports, 1, c)};
            exp = allExports ? new IRfcParameter[] {new Parameter(exports, 0, c), new Parameter(exports, 1, c), new Parameter(exports, 2, c)}
                : new IRfcParameter[] {new Parameter(exports, 0, c), new Parameter(exports, 1, c)};
            chg = new IRfcParameter[] {new Parameter(changings, 0, c)};
            // The table wrappers carry the names ONE and TWO and the indexes 0 and 1, in the
            // template's order.
            tab = new IRfcTable[] {new TableParameter(tables.getTable(0), "ONE", c, 0), new TableParameter(tables.getTable(1), "TWO", c, 1)};
        }
    }

    private AsynchronousServerSocketChannel acceptor;
    /**
     * Hand-off from the accepting thread to the test: the accepted handle, the strings a Serve
     * adds, and the Throwable that ends the accepting loop.
     */
    private final BlockingQueue<Object> served = new LinkedBlockingQueue<Object>();
    private RfcIoOpenCntl client;

    /** what the accepting side does with a request */
    interface Serve
    {
        void serve(RfcIoOpenCntl s, String function) throws Exception;
    }

    /**
     * Sets acceptor and client, which tearDown closes; the client options are checked before
     * RfcOpen.
     */
    private void start(final Serve serve) throws Exception
    {
        acceptor = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        Thread thread = new Thread() {
            public void run()
            {
                try {
                    RfcWebSocketAcceptInfo info = new RfcWebSocketAcceptInfo(acceptor.accept().get());
                    Properties p = new Properties();
                    p.setProperty("jco.server.ws_ping_period", "60");
                    p.setProperty("jco.server.ws_pong_timeout", "5");
                    info.setProperties(p);
                    info.startReadingHandshake();
                    // RfcAccept completes the upgrade and returns the accepting handle, which goes
                    // first into served so a test can inspect its logon data.
                    RfcIoOpenCntl s = RfcApi.RfcAccept(info, null);
                    served.add(s);
                    while (true) {
                        // Only a 0 from RfcListen leads to serving; any other value polls again,
                        // and when the connection breaks the thrown exception leaves the loop and
                        // goes into served.
                        if (s.RfcListen(1) == 0) {
                            s.logonUnchecked = false; // this side takes every logon
                            // RfcGetName yields the called function's name, which each Serve
                            // branches on.
                            serve.serve(s, s.RfcGetName());
                        }
                    }
                }
                catch (Throwable t) {
                    served.add(t);
                }
            }
        };
        // A daemon thread, so the endless listen loop cannot keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        Properties p = new Properties();
        int port = ((InetSocketAddress)acceptor.getLocalAddress()).getPort();
        // Each entry is split at its first '='; client "1", the lower-case user and lang "DE" let
        // openLogsOnAndTellsThePartnersAttributes check how the accepting side normalizes them.
        for (String kv : new String[] {"type=W", "wshost=localhost", "wsport=" + port, "client=1", "user=smith", "passwd=Secret!", "lang=DE", "lcheck=0"}) {
            p.setProperty("jco.client." + kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        RfcOptions options = new RfcOptions();
        options.setProperties(p, "jco.client.");
        options.checkParameters();
        client = RfcApi.RfcOpen(options);
    }

    private Object next() throws InterruptedException
    {
        // Waits up to 20 seconds and gives null on a timeout; a Throwable other than RfcException
        // fails the test at once, while an RfcException is returned so that a test can check its
        // rc.
        Object o = served.poll(20, TimeUnit.SECONDS);
        if (o instanceof Throwable && !(o instanceof RfcException)) {
            throw new AssertionError((Throwable)o);
        }
        return o;
    }

    @After
    public void tearDown() throws Exception
    {
        if (client != null) {
            client.RfcClose();
        }
        // acceptor is closed without a null check, so every test calls start first.
        acceptor.close();
    }

    /** serves Z_TEST: echoes TEXT to OUT, doubles NUM, counts COUNT up, appends a row to each table */
    static void serveTest(RfcIoOpenCntl s) throws RfcException
    {
        Call call = new Call(s, true);
        // RfcGetData fills imports, changings and tables from the request and, as the isActive
        // check below relies on, marks the exports the caller asked for.
        s.RfcGetData(call.imp, call.exp, call.chg, call.tab, null);
        call.exports.setValue("OUT", "got " + call.imports.getString("TEXT"));
        call.exports.setValue("TWICE", 2 * call.imports.getInt("NUM"));
        // UNASKED is set on every call but sent only when the caller asked for it.
        call.exports.setValue("UNASKED", "X");
        call.changings.setValue("COUNT", call.changings.getInt("COUNT") + 1);
        for (IRfcTable t : call.tab) {
            DefaultTable table = ((TableParameter)t).table;
            table.appendRow();
            // The value is the table name plus the row count after the append: ONE arrives with
            // one row and gets "ONE2", TWO arrives empty and gets "TWO1".
            table.setValue("F", t.getName() + table.getNumRows());
        }
        List<IRfcParameter> asked = new ArrayList<IRfcParameter>();
        // Only active exports are sent back, so an export the caller left out stays unsent.
        for (IRfcParameter e : call.exp) {
            if (e.isActive()) {
                asked.add(e);
            }
        }
        s.RfcSendData(asked.toArray(new IRfcParameter[0]), call.chg, call.tab);
    }

    @Test
    public void openLogsOnAndTellsThePartnersAttributes() throws Exception
    {
        start(new Serve() {
            public void serve(RfcIoOpenCntl s, String function) throws Exception
            {
                new RfcSystemInfo().execute(s); // the first call, as the logon was not checked
            }
        });
        // next() returns the accepting handle that was queued right after RfcAccept.
        RfcIoOpenCntl s = (RfcIoOpenCntl)next();
        // the logon arrives with the first listen, before any call
        new RfcSystemInfo().clientExecute(client);
        // The accepting side stores the logon normalized: client "1" becomes "001", the user is
        // upper-cased and language "DE" becomes "D".
        assertEquals("001", s.mandt);
        assertEquals("SMITH", s.userid);
        assertEquals("D", s.lang);
        // The password arrives scrambled; it is unscrambled with the handle's inverted
        // isLittleEndian flag and then turned into characters with the handle's password charset.
        byte[] pwd = RfcUtilities.ab_unScramblePwd(s.getPassword(), !s.isLittleEndian);
        assertEquals("Secret!", new String(RfcImp.convertToCharArray(s.getPWCharset(), pwd, 0, pwd.length)));
        // The calling side learned these partner attributes in the system-info exchange: the
        // accepting engine reports "<extern>" as system ID and 'E' as type.
        assertEquals("<extern>", client.sysid);
        assertEquals(AbSysInfo.host, client.partner_host);
        assertEquals('E', client.partner_type);
        assertTrue(client.isPartnerReachable());
        client.RfcClose();
        // rc 6 is the code that the accepting side's exception carries after the client closed.
        assertEquals(6, ((RfcException)next()).getRc()); // the accepting side sees the close
    }

    @Test
    public void aCallTakesItsParametersThereAndBack() throws Exception
    {
        final List<String> functions = new ArrayList<String>();
        start(new Serve() {
            public void serve(RfcIoOpenCntl s, String function) throws Exception
            {
                functions.add(function);
                serveTest(s);
            }
        });
        // false, so UNASKED is not among the exports the caller passes.
        Call call = new Call(client, false);
        call.imports.setValue("TEXT", "hello");
        // Worked: NUM 21 comes back doubled as TWICE 42, and COUNT 41 comes back counted up to 42.
        call.imports.setValue("NUM", 21);
        call.changings.setValue("COUNT", 41);
        DefaultTable one = call.tables.getTable("ONE");
        one.appendRow();
        one.setValue("F", "a");
        client.RfcCallReceive("Z_TEST", call.imp, call.exp, call.chg, call.tab);
        assertEquals("[Z_TEST]", functions.toString());
        assertEquals("got hello", call.exports.getString("OUT"));
        assertEquals(42, call.exports.getInt("TWICE"));
        assertEquals("", call.exports.getString("UNASKED")); // not asked for, not sent
        assertEquals(42, call.changings.getInt("COUNT"));
        // ONE held one row and the accepting side appended one, so two rows come back; row 1 is
        // the appended one.
        assertEquals(2, one.getNumRows());
        one.setRow(1);
        assertEquals("ONE2", one.getString("F"));
        // TWO went out empty, so its single returned row holds "TWO1".
        assertEquals("TWO1", call.tables.getTable("TWO").getString("F"));
    }

    @Test
    public void errorsReachTheCaller() throws Exception
    {
        start(new Serve() {
            public void serve(RfcIoOpenCntl s, String function) throws Exception
            {
                // With null arrays, RfcGetData reads the request without taking any values.
                s.RfcGetData(null, null, null, null, null);
                if (function.equals("Z_RAISE")) {
                    s.RfcRaise("NOT_FOUND");
                }
                else if (function.equals("Z_MESSAGE")) {
                    s.RfcRaiseErrorMessage("FAILED", "Failed", "ZCLASS", 'E', "042", new String[] {"a", "b", "c", "d"});
                }
                else {
                    s.RfcAbort("Out of order", false);
                }
            }
        });
        try {
            client.RfcCallReceive("Z_RAISE", null, null, null, null);
            fail();
        }
        catch (RfcException e) {
            // RfcRaise reaches the caller as rc 2, with the exception key as the message.
            assertEquals(2, e.getRc());
            assertEquals("NOT_FOUND", e.getMessage());
        }
        try {
            client.RfcCallReceive("Z_MESSAGE", null, null, null, null);
            fail();
        }
        catch (RfcException e) {
            // An error message also gives rc 2, with its class, type, number and the four
            // parameters passed through unchanged.
            assertEquals(2, e.getRc());
            assertEquals("ZCLASS/E/042", e.getMessageClass() + '/' + e.getMessageType() + '/' + e.getMessageNumber());
            assertEquals("[a, b, c, d]", Arrays.toString(e.getMessageParameters()));
        }
        try {
            client.RfcCallReceive("Z_ABORT", null, null, null, null);
            fail();
        }
        catch (RfcException e) {
            // RfcAbort gives rc 3 with the abort text as the message.
            assertEquals(3, e.getRc());
            assertEquals("Out of order", e.getMessage());
        }
        // After the three failures the handle is not marked as in use.
        assertFalse(client.isUsed());
    }

    @Test
    public void pingAndSystemInfoAreAnsweredByTheEngineOnceTheLogonWasChecked() throws Exception
    {
        start(new Serve() {
            public void serve(RfcIoOpenCntl s, String function) throws Exception
            {
                served.add(function); // the first call only: it checks the logon
                s.RfcGetData(null, null, null, null, null);
                s.RfcSendData(null, null, null);
            }
        });
        // Only the first ping reaches the Serve; after it the engine answers the second ping and
        // the system-info call itself.
        client.RfcCallReceive("RFC_PING", null, null, null, null);
        client.RfcCallReceive("RFC_PING", null, null, null, null);
        assertEquals(AbSysInfo.host, new RfcSystemInfo().clientExecute(client).getString("RFCHOST2"));
        assertTrue(next() instanceof RfcIoOpenCntl);
        // The queue holds the handle and exactly one function name; the final null shows that the
        // later two calls never reached the Serve.
        assertEquals("RFC_PING", served.poll());
        assertEquals(null, served.poll());
    }

    @Test
    public void theAcceptingSideCallsBackDuringACall() throws Exception
    {
        start(new Serve() {
            public void serve(RfcIoOpenCntl s, String function) throws Exception
            {
                s.RfcGetData(null, null, null, null, null);
                Call back = new Call(s, true);
                back.imports.setValue("TEXT", "from peer");
                // While the outer call is open, the accepting side calls Z_TEST back over the same
                // connection; RfcReceive waits for that reply before the outer reply is sent.
                s.RfcCall("Z_TEST", back.imp, back.exp, back.chg, back.tab, false, AbapClassException.Mode.OFF, null);
                s.RfcReceive(back.exp, back.chg, back.tab, null);
                served.add(back.exports.getString("OUT"));
                s.RfcSendData(null, null, null);
            }
        });
        // The calling side serves the callback through this handler during RfcCallReceive;
        // serveTest puts "got " plus TEXT into OUT.
        client.callbackHandler = new RfcCallbackHandler() {
            public void handleCallback(RfcIoOpenCntl cntl, String functionName) throws RfcException
            {
                serveTest(cntl);
            }
        };
        client.RfcCallReceive("Z_OUTER", null, null, null, null);
        // The first queued object is the accepting handle; the second is the OUT value that the
        // callback returned.
        next();
        assertEquals("got from peer", next());
    }

    @Test
    public void tRfcAndBgRfcArePlayedBackOnSubHandles() throws Exception
    {
        final List<String> log = new ArrayList<String>();
        start(new Serve() {
            public void serve(RfcIoOpenCntl s, String function) throws Exception
            {
                // ARFC_DEST_SHIP carries the tRFC unit: DATA holds the recorded calls, and in
                // STATE the first four fields joined give the TID and field 11 the user, as the
                // expected log shows.
                if (function.equals("ARFC_DEST_SHIP")) {
                    ARFCSDATA data = new ARFCSDATA(s, "DATA");
                    ARFCSSTATE state = new ARFCSSTATE(s, "STATE");
                    s.RfcGetData(null, null, null, new IRfcTable[] {data, state}, null);
                    state.getTable().firstRow();
                    log.add("tid " + state.getTable().decodeCHAR(0) + state.getTable().decodeCHAR(1) + state.getTable().decodeCHAR(2)
                        + state.getTable().decodeCHAR(3) + " user " + state.getTable().decodeCHAR(11));
                    // The DATA table becomes the source of a sub-handle from ab_rfcaccept, whose
                    // requests are the recorded calls that playback serves.
                    RfcPlaybackInfo info = new RfcPlaybackInfo();
                    info.itab_h = data;
                    playback(RfcIoControl.ab_rfcaccept(info, null), log);
                    s.RfcSendData(null, null, null);
                }
                else if (function.equals("BGRFC_DEST_SHIP")) {
                    // RfcDispatchUnit returns the bgRFC unit; each of its functions is loaded into
                    // a fresh recorder sub-handle, played back, and RfcFinishDispatch then answers
                    // the ship request.
                    BgRfcUnit unit = s.RfcDispatchUnit(null);
                    // Unit type 'T' and the 16-byte ID from GUID.createGUID give "unit T16" in the
                    // log.
                    log.add("unit " + unit.getUnitType() + unit.getUnitId().length + " " + unit.getAttributes().get("USER"));
                    for (int i = 0; i < unit.getFunctionCount(); i++) {
                        RfcIoOpenCntl sub = RfcIoControl.ab_rfcaccept(new BgRfcRecorderInfo(), null);
                        unit.setCurrentFunctionData(i, sub);
                        playback(sub, log);
                    }
                    s.RfcFinishDispatch(unit);
                }
                else if (function.equals("ARFC_DEST_CONFIRM")) {
                    ARFCTIDStructure tid = new ARFCTIDStructure(s, "TID");
                    s.RfcGetData(new IRfcParameter[] {tid}, null, null, null, null);
                    log.add("confirm " + tid);
                    s.RfcSendData(null, null, null);
                }
                else {
                    // Any other name is taken as BGRFC_CHECK_UNIT_STATE_SERVER: it reads UNIT_ID
                    // and UNIT_KIND and answers COMMITTED whatever the unit.
                    com.sap.conn.jco.JCoFunction f = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate().getFunction();
                    DefaultParameterList imports = (DefaultParameterList)f.getImportParameterList();
                    DefaultParameterList exports = (DefaultParameterList)f.getExportParameterList();
                    Converter c = new Converter(s);
                    s.RfcGetData(new IRfcParameter[] {new Parameter(imports, 0, c), new Parameter(imports, 1, c)}, null, null, null, null);
                    log.add("state of " + imports.getByteArray("UNIT_ID").length + " kind " + imports.getInt("UNIT_KIND"));
                    exports.setValue("STATE", BgRfcUnit.convertState(JCoFunctionUnitState.COMMITTED));
                    s.RfcSendData(new IRfcParameter[] {new Parameter(exports, 0, c)}, null, null);
                }
            }
        });
        String tid = "0A0B0C0D0E0F101112131415";
        Call call = new Call(client, false);
        call.imports.setValue("TEXT", "luw");
        // The non-null TID array makes RfcCall send Z_TEST as a tRFC unit, which the accepting
        // side receives as ARFC_DEST_SHIP; no exports or changings are passed.
        client.RfcCall("Z_TEST", call.imp, null, null, call.tab, false, AbapClassException.Mode.OFF, new String[] {tid, null});
        // RfcReceive completes the unit's round trip; there are no values to take back.
        client.RfcReceive(null, null, null, null);
        ARFCTIDStructure confirm = new ARFCTIDStructure(client, "TID");
        confirm.setValue(tid);
        // The TID is confirmed in a separate synchronous call, which the accepting side logs.
        client.RfcCallReceive("ARFC_DEST_CONFIRM", new IRfcParameter[] {confirm}, null, null, null);

        List<Map<String, Object>> unit = new ArrayList<Map<String, Object>>();
        for (String text : new String[] {"first", "second"}) {
            Call c = new Call(client, false);
            c.imports.setValue("TEXT", text);
            // recordCall captures each call's name and parameters as a map, so that RfcInvokeUnit
            // can ship both calls as one bgRFC unit.
            unit.add(RfcIoOpenCntl.recordCall("Z_TEST", c.imp, null, c.tab));
        }
        byte[] unitId = GUID.createGUID();
        client.RfcInvokeUnit(unitId, 'T', unit);
        com.sap.conn.jco.JCoFunction check = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate().getFunction();
        DefaultParameterList imports = (DefaultParameterList)check.getImportParameterList();
        DefaultParameterList exports = (DefaultParameterList)check.getExportParameterList();
        imports.setValue("UNIT_ID", unitId);
        imports.setValue("UNIT_KIND", 0);
        Converter c = new Converter(client);
        client.RfcCallReceive("BGRFC_CHECK_UNIT_STATE_SERVER", new IRfcParameter[] {new Parameter(imports, 0, c), new Parameter(imports, 1, c)},
            new IRfcParameter[] {new Parameter(exports, 0, c)}, null, null);
        // STATE comes back as the ordinal of COMMITTED, which the accepting side produced with
        // BgRfcUnit.convertState.
        assertEquals(JCoFunctionUnitState.COMMITTED.ordinal(), exports.getInt("STATE"));
        // The log fixes the order: the tRFC ship with its played-back call, the confirm, the bgRFC
        // unit with both calls in the order they were recorded, then the state check.
        assertEquals("[tid " + tid + " user SMITH, Z_TEST got luw, confirm " + tid + ", unit T16 SMITH, Z_TEST got first, Z_TEST got second, state of 16 kind 0]",
            log.toString());
    }

    /** serves the recorded calls of a playback handle */
    static void playback(RfcIoOpenCntl sub, List<String> log) throws Exception
    {
        while (true) {
            String function;
            try {
                // ab_RfcDispatchLoc returns the next recorded function; after the last one it
                // throws with rc 6, which ends the loop.
                function = RfcGetName.ab_RfcDispatchLoc(sub);
            }
            catch (RfcException e) {
                assertEquals(6, e.getRc());
                break;
            }
            Call call = new Call(sub, true);
            sub.RfcGetData(call.imp, call.exp, call.chg, call.tab, null);
            log.add(function + " got " + call.imports.getString("TEXT"));
            // All exports are sent, because the sub-handle is fed from a recording and there is no
            // caller that chose them.
            sub.RfcSendData(call.exp, call.chg, call.tab);
        }
        // The sub-handle is closed once its recorded calls are used up.
        sub.RfcClose();
    }
}
