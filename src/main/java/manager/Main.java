/*
 * Parses command-line flags into a map, builds a UserMgmtFbd2 from the server, admin credentials
 * and optional port, and runs one command: add, delete, modify, display or a version query. Flags
 * are checked in that order and the first match wins, so any other command flags are ignored. Each
 * failure path prints a message and exits with its own status code. Any exception prints the
 * parameter map and the exception, then exits with 666.
 */
package manager;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage: -server <host> -user <admin> -password <admin password>
 *        (-add <login> -pw <password> | -modify <login> -pw <password> | -delete <login>
 *         | -display <login> | -version <database> [-port <port>])
 */

public class Main {
    /**
     * @param args the command line arguments, read as consecutive key/value pairs
     */
    public static void main(String[] args) {        
        Map<String, String> parameters = new HashMap<String, String>();
        
        // Every adjacent pair becomes an entry, including overlapping ones: for -add BOB -pw x the
        // map holds -add→BOB, BOB→-pw and -pw→x. A repeated key keeps its last value, and a lone
        // trailing argument adds nothing.
        for (int i = 0; i < args.length - 1; ++i)
            parameters.put(args[i], args[i + 1]);
        
        // Flags that are absent are passed as null; the constructor treats only a null or empty
        // port specially.
        UserMgmtFbd2 mgr = new UserMgmtFbd2(parameters.get("-server"),
                                        parameters.get("-user"),
                                        parameters.get("-password"),
                                        parameters.get("-port"));
        // Set by the assignments inside the branch conditions; only a true value reaches the
        // explicit exit 0 at the end.
        boolean success = false;
        
        try {
            if (parameters.containsKey("-add")) {
                String login = parameters.get("-add");
                String password = parameters.get("-pw");
                // Codes 101 and 102 tell an existing login apart from a failed add; this check and
                // addUser each fetch the full user list.
                if (mgr.userExists(login)) {
                    System.out.println("Uzivatel " + login + " jiz existuje");
                    System.exit(101);
                }
                else if (success = mgr.addUser(login, password)) {
                    System.out.println("Uspesne pridan uzivatel " + login + ", heslo " + password);
                }
                else {
                    System.out.println("Nepodarilo se pridat");
                    System.exit(102);
                }
            }
            else if (parameters.containsKey("-delete")) {
                String login = parameters.get("-delete");
                if (mgr.userExists(login)) {
                    if (success = mgr.deleteUser(login))
                        System.out.println("Uspesne smazan");
                    else {
                        System.out.println("Nepodarilo se smazat");
                        System.exit(202);
                    }
                }
                else {
                    System.out.println("Uzivatel " + login + " neexistuje");
                    System.exit(201);
                }
            }
            else if (parameters.containsKey("-modify")) {
                String login = parameters.get("-modify");
                String password = parameters.get("-pw");
                if (mgr.userExists(login)) {
                    if (success = mgr.updateUser(login, password))
                        System.out.println("Uspesne zmeneno");
                    else {
                        System.out.println("Nepodarilo se zmenit");
                        System.exit(302);
                    }
                }
                else {
                    System.out.println("Uzivatel " + login + " neexistuje");
                    System.exit(301);
                }
            }
            else if (parameters.containsKey("-display")) {
                String login = parameters.get("-display");
                if (mgr.userExists(login)) {
                    // Repeats the lookup only to set success, so an existing user leads to exit 0
                    // with no separate failure code.
                    if (success = mgr.userExists(login))
                        System.out.println("Uzivatel existuje");
                }
                else {
                    System.out.println("Uzivatel " + login + " neexistuje");
                    System.exit(401);
                }
            }
            else if (parameters.containsKey("-version")) {
                // Without -port the one-argument overload uses 3050. fbVersion prints the version
                // but never sets success, so this path leaves main without an explicit exit.
                if (parameters.containsKey("-port"))
                    mgr.fbVersion(parameters.get("-version"), parameters.get("-port"));
                else
                    mgr.fbVersion(parameters.get("-version"));
            }
        }
        catch(Exception ex) {            
            System.out.println(parameters);
            System.out.println(ex);
            System.exit(666);
        }

        // When no command flag matched, or only -version ran, main simply returns.
        if (success)
            System.exit(0);
    }
}
