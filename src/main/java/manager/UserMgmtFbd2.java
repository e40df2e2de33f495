/*
 * Wraps a Jaybird FBUserManager to add, delete, update and look up Firebird users, and separately
 * attaches to a database through the GDS API to print the server version. Every user operation
 * uppercases the login and checks it against the full map from getUsers before acting, so each
 * call fetches the user list once or twice. The version path attaches with the stored admin
 * credentials, requests a fixed set of info items, decodes the reply into the handle and detaches
 * in a finally block.
 */
package manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.firebirdsql.gds.DatabaseParameterBuffer;
import org.firebirdsql.gds.GDS;
import org.firebirdsql.gds.GDSException;
import org.firebirdsql.gds.ISCConstants;
import org.firebirdsql.gds.IscDbHandle;
import org.firebirdsql.gds.impl.GDSFactory;
import org.firebirdsql.management.FBUser;
import org.firebirdsql.management.FBUserManager;
import org.firebirdsql.management.User;
import org.firebirdsql.management.UserManager;

public class UserMgmtFbd2 {
    private String hostName;
    private String userName;
    private String password;
    private int port = 3050;
    // Database info items requested after attaching, terminated by the end marker
    private final static byte DESCRIBE_DATABASE_INFO_BLOCK[] = new byte[]{
        ISCConstants.isc_info_db_sql_dialect, ISCConstants.isc_info_firebird_version,
        ISCConstants.isc_info_ods_version, ISCConstants.isc_info_ods_minor_version,
        ISCConstants.isc_info_implementation, ISCConstants.isc_info_db_class,
        ISCConstants.isc_info_base_level, ISCConstants.isc_info_end
    };

    /**
     * Configured once in the constructor with host, credentials and optional port; all user
     * operations go through it.
     */
    private UserManager mgr;

    /**
     * User manipulation.
     * @param host
     *  DNS name of server.
     * @param user
     *  Administrator login.
     * @param password
     *  Administrator password.
     * @param port
     *  Server port; the default one is used when null or empty.
     */
    public UserMgmtFbd2(String host, String user, String password, String port) {
        // The raw host and credentials are kept for fbVersion, which opens its own attachment
        // instead of using mgr.
        this.userName = user;
        this.password = password;
        this.hostName = host;

        mgr = new FBUserManager();
        mgr.setHost(host);
        mgr.setUser(user);
        mgr.setPassword(password);
        
        // A non-numeric port makes Integer.parseInt throw NumberFormatException; otherwise the
        // manager keeps its own port setting.
        if (port != null && !port.isEmpty())
            mgr.setPort(Integer.parseInt(port));
    }
    
    public boolean addUser(User user) throws IOException, SQLException {
        if (user == null) throw new NullPointerException("user");

        String login = user.getUserName();
        
        if (login == null)
            throw new NullPointerException("login");
        else if (login.trim().length() == 0)
            throw new IllegalArgumentException("Login nesmi byt prazdny");

        // Only the lookup key is uppercased. The User passed to mgr.add keeps its original name,
        // so a mixed-case login is checked in upper case but added as given.
        login = login.toUpperCase();

        Map users = mgr.getUsers();

        // A duplicate login yields false without calling add.
        if (users.containsKey(login)) return false;
        
        mgr.add(user);

        return true;
    }

    public boolean addUser(String login, String password) throws IOException, SQLException {
        if (login == null)
            throw new NullPointerException("login");
        else if (password == null)
            throw new NullPointerException("password");

        // Uppercasing before building the FBUser makes the stored name match the lookup key. A
        // blank login still reaches the other overload, which rejects it with
        // IllegalArgumentException; an empty password is accepted.
        login = login.toUpperCase();
        
        User user = new FBUser();
        user.setUserName(login);
        user.setPassword(password);

        return addUser(user);
    }

    public boolean deleteUser(String login) throws IOException, SQLException {
        if (login == null) throw new NullPointerException("login");

        // Uppercased but not trimmed, so surrounding spaces stay part of the looked-up name.
        login = login.toUpperCase();
        
        User user = new FBUser();
        user.setUserName(login);

        return deleteUser(user);
    }

    public boolean deleteUser(User user) throws IOException, SQLException {
        if (user == null) throw new NullPointerException("user");

        // A missing user yields false without calling delete; userExists uppercases the name
        // again.
        if (!userExists(user)) return false;
        
        mgr.delete(user);
        
        return true;
    }

    public boolean updateUser(User updatedUser) throws IOException, SQLException {
        if (updatedUser == null) throw new NullPointerException("updatedUser");

        // A null user name makes userExists throw NullPointerException.
        if (!userExists(updatedUser.getUserName())) return false;

        mgr.update(updatedUser);

        return true;
    }

    public boolean updateUser(String login, String password) throws IOException, SQLException {
        if (login == null) throw new NullPointerException("login");
        if (password == null) throw new NullPointerException("password");

        // Trimming happens before the emptiness check, so a login of only spaces is rejected. The
        // password is not trimmed, so " " counts as non-empty.
        login = login.trim().toUpperCase();
        
        if (login.length() == 0) throw new IllegalArgumentException("Empty login");
        if (password.length() == 0) throw new IllegalArgumentException("Empty password");

        User user = new FBUser();
        user.setUserName(login);
        user.setPassword(password);

        return updateUser(user);
    }

    public boolean userExists(String login) throws SQLException, IOException {
        if (login == null) throw new NullPointerException("login");

        login = login.toUpperCase();
        
        // Each call fetches the whole user map from the server; nothing is cached between calls.
        Map<String, User> users = getUsers();

        return users.containsKey(login);
    }

    public boolean userExists(User user) throws SQLException, IOException {
        if (user == null) throw new NullPointerException("user");
        
        return userExists(user.getUserName());
    }

    public Map<String, User> getUsers() throws IOException, SQLException {
        return mgr.getUsers();
    }

    public User getUser(String login) throws IOException, SQLException {
        if (login == null) throw new NullPointerException("login");
        
        login = login.toUpperCase();

        Map<String, User> users = getUsers();

        // An absent login returns null rather than throwing.
        if (users.containsKey(login)) return users.get(login);
        
        return null;
    }
    
    /**
     * Reads length bytes starting at pos as a little-endian unsigned integer: bytes 0x03, 0x01
     * give 3 + (1 << 8) = 259. Masking with 0xFF keeps a byte such as 0xFF at 255 instead of
     * sign-extending it to -1. A zero length returns 0, and only lengths up to 4 fit in an int.
     */
    public int iscVaxInteger(byte buffer[], int pos, int length) {
        int shift, value;
        int i;

        value = 0;
        shift = 0;
        i = pos;

        while (--length >= 0) {
          value += (buffer[i++] & 0xFF) << shift;
          shift += 8;
        }

        return value;
    }

    /**
     * Walks the info reply item by item. It stores the dialect, the ODS major and minor versions
     * and the server version on the handle, and steps over the other requested items.
     */
    private void parseAttachDatabaseInfo(byte[] info, IscDbHandle handle) throws GDSException {
        int i = 0;

        int len, value;

        // Each item is a tag byte, a 2-byte little-endian length and that many data bytes;
        // isc_info_end ends the buffer.
        while (info[i] != ISCConstants.isc_info_end) {
          switch (info[i++]) {
            case ISCConstants.isc_info_db_sql_dialect:
              // For numeric items the length word is read first, then the value with that same
              // byte count, and i moves past both.
              len = iscVaxInteger(info, i, 2);
              i += 2;
              value = iscVaxInteger(info, i, len);
              i += len;

              handle.setDialect(value);

              continue;
                            
            case ISCConstants.isc_info_ods_version: // ODS major version
              len = iscVaxInteger(info, i, 2);
              i += 2;
              value = iscVaxInteger(info, i, len);
              i += len;

              handle.setODSMajorVersion(value);
              continue;

            case ISCConstants.isc_info_ods_minor_version:
              len = iscVaxInteger(info, i, 2);
              i += 2;
              value = iscVaxInteger(info, i, len);
              i += len;

              handle.setODSMinorVersion(value);
              continue;

              case ISCConstants.isc_info_firebird_version: // server version string
                    len = iscVaxInteger(info, i, 2);
                    i += 2;

                    // The first two data bytes are skipped and the remaining len - 2 are copied.
                    // For len 10, bytes i+2 through i+9 form the string, then i advances by 10. A
                    // len below 2 makes the array size negative and throws
                    // NegativeArraySizeException.
                    byte[] versionBytes = new byte[len - 2];
                    System.arraycopy(info, i + 2, versionBytes, 0, len - 2);
                    i += len;

                    // Decoded with the platform default charset.
                    String versionString = new String(versionBytes);

                    handle.setVersion(versionString);
                    continue;

            case ISCConstants.isc_info_implementation: // skipped
              len = iscVaxInteger(info, i, 2);
              i += 2;

              // The copy is not used; only the cursor advance matters for reaching the next item.
              byte[] implementation = new byte[len - 2];
              System.arraycopy(info, i + 2, implementation, 0, len - 2);
              i += len;

              continue;

              case ISCConstants.isc_info_base_level: // skipped
                len = iscVaxInteger(info, i, 2);
                i += 2;

                byte[] baseLevel = new byte[len - 2];
                System.arraycopy(info, i + 2, baseLevel, 0, len - 2);
                i += len;
                
                continue;

                case ISCConstants.isc_info_db_class: // skipped
                    len = iscVaxInteger(info, i, 2);
                    i += 2;

                    byte[] dbClass = new byte[len - 2];
                    System.arraycopy(info, i + 2, dbClass, 0, len - 2);
                    i += len;

                    continue;

            // A truncated reply ends parsing without error and leaves the handle values that were
            // already set.
            case ISCConstants.isc_info_truncated:
              return;

            default:
              // Any tag not handled above, including one the server sends without being asked,
              // stops parsing with a GDSException.
              throw new GDSException(ISCConstants.isc_dsql_sqlda_err);
          }
        }
    }

    /**
     * Ignores args and picks a database path by comparing the configured host. Any failure,
     * including a null host, is printed rather than thrown.
     */
    public void test(String[] args) {
        String login = "TESTUSER";
        String pass = "heslo";
        
        try {
            String version_FDB_1_5_and_2_0 = "/data/po_test";
            String version_FDB_2_5 =  "D:/Program Files/Firebird/Firebird_2_0/examples/test.fdb";
            fbVersion(getHost().equals("dbserver.example") ? version_FDB_1_5_and_2_0 : version_FDB_2_5);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void fbVersion(String database, String port) throws GDSException {
        GDS gds = GDSFactory.getDefaultGDS();
        IscDbHandle handle = gds.createIscDbHandle();
        DatabaseParameterBuffer dpb = gds.createDatabaseParameterBuffer();

        dpb.addArgument(DatabaseParameterBuffer.USER_NAME, userName);
        dpb.addArgument(DatabaseParameterBuffer.PASSWORD, password);
        // Produces host/port:path, for example host/3050:/data/db when called through the
        // one-argument overload.
        String connString = hostName + "/" + port + ":" + database;
        // If the attach fails it throws before the try, so no detach is attempted.
        gds.iscAttachDatabase(connString, handle, dpb);
        try {
            // The server's reply is limited to 1024 bytes; a longer one ends in isc_info_truncated
            // and is only partly parsed.
            byte[] databaseInfo = gds.iscDatabaseInfo(handle, DESCRIBE_DATABASE_INFO_BLOCK, 1024);

            // Parsing fills the handle so that getVersion can return the server version string.
            parseAttachDatabaseInfo(databaseInfo, handle);

            System.out.println(handle.getVersion());
        } finally {
            // Runs even when the info request or the parsing throws, so the attachment is always
            // released after a successful attach.
            gds.iscDetachDatabase(handle);
        }
    }
    
    public void fbVersion(String database) throws GDSException {
        // Uses port 3050; the port given to the constructor is not consulted here.
        fbVersion(database, "3050");
    }
    
    public static void main(String[] args) {
        // Runs test with a fixed host and admin credentials, leaving the port at the manager's own
        // setting.
        UserMgmtFbd2 mgr = new UserMgmtFbd2("dbserver.example", "sysdba", "masterkey", null);
        mgr.test(args);
    }

    /**
     * Returns the host exactly as passed to the constructor, possibly null.
     */
    public String getHost() {
        return hostName;
    }
}
