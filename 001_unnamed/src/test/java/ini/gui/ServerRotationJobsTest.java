/*
 * Starts its own ItMobile with a Servers list whose first entry is a closed port and whose second
 * is a working test gateway, plus a second gateway for a redirect. Tests run in name order; the
 * first leaves the user signed in for the second. The shared fields of MessengerScreenTest are set
 * here, so its signIn, signedIn and waitFor helpers work against this program.
 */
package ini.gui;

import static ini.gui.MessengerScreenTest.signIn;
import static ini.gui.MessengerScreenTest.signedIn;
import static ini.gui.MessengerScreenTest.waitFor;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.gateway.GatewayServer;
import unnamed.EmulatorSupport;

/**
 * Server choice from ItMobile.startApp: the JAD's Servers list starts with a dead entry, and a
 * redirectLogin moves the session to a second stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerRotationJobsTest {
    private static GatewayServer second;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 gets a free port; closing it right away leaves a port number with nothing
        // listening.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        MessengerScreenTest.gateway = new GatewayServer().start(0);
        second = new GatewayServer().start(0);
        // Two entries joined by a semicolon: the closed port first, then the first gateway.
        EmulatorSupport.setAppProperty("Servers", "127.0.0.1:" + closed.getLocalPort() + ";127.0.0.1:" + MessengerScreenTest.gateway.port());
        ItMobile midlet = new ItMobile();
        midlet.startApp();
        MessengerScreenTest.screen = midlet.mainView;
    }

    @AfterClass
    public static void stop() {
        MessengerScreenTest.gateway.stop();
        second.stop();
    }

    /** With no saved server the dead first entry is tried; signing in again goes to the next one. */
    @Test
    public void a_rotationPastADeadServerSignsIn() throws Exception {
        signIn("alice1");
        // Signing in to the closed port ends in an alert of type 24; after it is closed, signedIn
        // signs in again and must reach the next entry.
        waitFor(() -> AlertQueue.getInstance().current != null && AlertQueue.getInstance().current.getType() == 24);
        AlertQueue.getInstance().onProgress2(2);
        signedIn();
    }

    @Test
    public void b_redirectLoginMovesTheSession() throws Exception {
        signedIn();
        // The gateway's test path pushes a redirectLogin naming the second gateway's port into the
        // user's session; getResponseCode sends the request.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + MessengerScreenTest.gateway.port() + "/test/send?usn=alice@example.com").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("<redirectLogin url='127.0.0.1' port='" + second.port() + "'/>").getBytes("UTF-8"));
        c.getResponseCode();
        // Polls the second gateway with a login as the second user until its answer contains
        // sts='ONL'.
        waitFor(() -> post("<login usn='bob@example.com' pwd='bob1' sts='ONL'/>").indexOf("sts='ONL'") >= 0);
        java.lang.reflect.Field roster = MessengerScreen.class.getDeclaredField("rosterList");
        roster.setAccessible(true);
        // The roster is private, so it is read by reflection; the session has moved once the
        // screen is connected and Friends holds two contacts.
        waitFor(() -> MessengerScreenTest.screen.connectionReady && ((unnamed.SectionList) roster.get(MessengerScreenTest.screen)).sectionSize("Friends") == 2);
    }

    /** One request to the second stand-in, as Bob. */
    private static String post(String element) throws Exception {
        // Always sends an empty sid, so every call is a new session at the second gateway.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + second.port() + "/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("<req sid=''>" + element + "</req>").getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}
