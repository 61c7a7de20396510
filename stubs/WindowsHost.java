/*
 * Stand-in for the Windows host that BootLoader and the agent service run on: AgentLoaderFactory
 * gives a loader only where os.name contains "Windows", while the JDK's process support and its
 * extended socket options on this machine need the real os.name when they start. This launcher
 * starts both first, then sets os.name to "Windows 10" for this run only and runs the main class
 * named by its first argument with the others (as stubs/net runs the agent), else hands its
 * arguments to BootLoader's main. Run it in the install folder with stubs/ first on PATH (README):
 * WintelAgentLoader's "sc" and "net" commands then reach the stand-ins stubs/sc and stubs/net, and
 * the agent's "attrib" the stand-in stubs/attrib.
 */
public final class WindowsHost {

    private WindowsHost() {
    }

    public static void main(String[] args) throws Exception {
        Class.forName("java.lang.ProcessImpl");
        Class.forName("jdk.net.ExtendedSocketOptions");
        System.setProperty("os.name", "Windows 10");
        if (args.length > 0 && args[0].contains(".")) {
            Class.forName(args[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) java.util.Arrays.copyOfRange(args, 1, args.length));
        } else {
            com.dratelio.BootLoader.main(args);
        }
    }
}
