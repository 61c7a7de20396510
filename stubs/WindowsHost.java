/*
 * Stand-in for the Windows host that BootLoader runs on: AgentLoaderFactory gives a loader only
 * where os.name contains "Windows", while the JDK's process support on this machine needs the
 * real os.name when it starts. This launcher starts the process support first, then sets os.name
 * to "Windows 10" for this run only and hands its arguments to BootLoader's main. Run it in the
 * install folder with stubs/ first on PATH (README): WintelAgentLoader's "sc" and "net" commands
 * then reach the stand-ins stubs/sc and stubs/net.
 */
public final class WindowsHost {

    private WindowsHost() {
    }

    public static void main(String[] args) throws Exception {
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 10");
        com.dratelio.BootLoader.main(args);
    }
}
