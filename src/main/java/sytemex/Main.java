/*
 * Prints the version, then parses the command line and picks a role. Listening wins over
 * connecting, and with neither set the loader runs locally; a parse failure ends the program
 * before any role starts.
 */
package sytemex;

public class Main
{
	public static String VERSION = "2.2";
	
	public static void main(String[] args)
	{
		System.out.println("Codeloader Version " + VERSION);
		
		Configuration config = new Configuration();
		try {
			config.parseCommandLine(args);
		} catch (Exception e) {
			System.err.println("Could not parse Commandline: " + e.getMessage());
			e.printStackTrace();
			return;
		}
		Role role;
		if (config.getListen())
			role = new Server();
		else if (config.hasConnect())
			role = new Client();
		else
			role = new Local();
		role.start(config);
	}

}
