/*
 * Runs manager.Main as a separate Java process with fixed server and SYSDBA options, then checks
 * its exit code and combined console output for each action. A UserMgmtFbd2 instance talks to the
 * same server directly, creating users before an action runs, checking the outcome afterwards and
 * deleting the test users. Each test uses its own login, so tests do not depend on one another's
 * order.
 */
package manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs manager.Main in a child JVM against the local Firebird server that
 * scripts/start-firebird.sh starts, as a user runs it.
 */
public class MainTest {
    /**
     * Database on the local server, used both by direct JDBC logins and by the -version action.
     */
    private static final String DATABASE = "/data/po_test";

    private final UserMgmtFbd2 mgr = new UserMgmtFbd2("localhost", "SYSDBA", "masterkey", null);

    private static class Result {
        int exit;
        String output;
    }

    /**
     * Builds the child's command line with the test JVM's own java binary and classpath, then
     * appends the action arguments after the fixed connection options.
     */
    private static Result run(String... action) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "manager.Main",
                "-server", "localhost", "-user", "SYSDBA", "-password", "masterkey"));
        command.addAll(Arrays.asList(action));
        // Merging stderr into stdout lets checks see error messages as well as normal output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Result result = new Result();
        // Reads all output before waitFor, so a child that fills the pipe buffer cannot block
        // while the test waits for it to exit.
        result.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        result.exit = process.waitFor();
        return result;
    }

    /** Runs the action and checks that it exits with 0 and prints expected. */
    private static void assertSucceeds(String expected, String... action) throws Exception {
        Result result = run(action);
        // Passing the child's output as the assertion message shows what Main printed when it
        // fails.
        assertEquals(result.output, 0, result.exit);
        assertTrue(result.output, result.output.contains(expected));
    }

    /** Adds login afresh, dropping what an earlier run may have left. */
    private void freshUser(String login, String password) throws Exception {
        // The result is ignored because the user usually does not exist yet.
        mgr.deleteUser(login);
        assertTrue(mgr.addUser(login, password));
    }

    private static Connection connect(String login, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:" + DATABASE, login, password);
    }

    @Test
    public void addCreatesUserOnceOnly() throws Exception {
        mgr.deleteUser("t_add");
        assertSucceeds("Uspesne pridan uzivatel t_add", "-add", "t_add", "-pw", "pw1");
        // The server reports the stored user name in upper case.
        assertEquals("T_ADD", mgr.getUser("t_add").getUserName());

        assertEquals(101, run("-add", "t_add", "-pw", "pw1").exit);
        mgr.deleteUser("t_add");
    }

    @Test
    public void displayFindsOnlyExistingUsers() throws Exception {
        freshUser("t_display", "pw1");
        assertSucceeds("Uzivatel existuje", "-display", "t_display");

        mgr.deleteUser("t_display");
        // Process exit status keeps only the low 8 bits, so 401 is seen as 145.
        assertEquals(401 & 255, run("-display", "t_display").exit);
    }

    @Test
    public void modifyChangesPassword() throws Exception {
        freshUser("t_modify", "oldpw");
        assertSucceeds("Uspesne zmeneno", "-modify", "t_modify", "-pw", "newpw");
        connect("t_modify", "newpw").close();
        try {
            // Logging in with the old password must throw SQLException; reaching fail means it
            // still works.
            connect("t_modify", "oldpw").close();
            fail("old password still accepted");
        } catch (SQLException expected) {
        }

        Result empty = run("-modify", "t_modify", "-pw", "");
        // 666 & 255 gives 154.
        assertEquals(666 & 255, empty.exit);
        assertTrue(empty.output.contains("Empty password"));
        mgr.deleteUser("t_modify");
    }

    @Test
    public void deleteRemovesUser() throws Exception {
        freshUser("t_delete", "pw1");
        assertSucceeds("Uspesne smazan", "-delete", "t_delete");
        assertNull(mgr.getUser("t_delete"));

        // Deleting a user that no longer exists must exit with 201.
        assertEquals(201, run("-delete", "t_delete").exit);
    }

    @Test
    public void versionPrintsServerVersion() throws Exception {
        assertSucceeds("Firebird", "-version", DATABASE);
    }
}
