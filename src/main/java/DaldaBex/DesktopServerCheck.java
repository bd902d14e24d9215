/*
 * Reports whether numbered features are supported. Most answers are fixed, but two depend on
 * whether the current server context's SERVER_SOFTWARE variable starts with a particular desktop
 * server prefix.
 */
package DaldaBex;

public class DesktopServerCheck {

    static boolean isDesktopServer() {
        ServerContext service = ServerContextHolder.current();

        // Without a current server context, or without the variable, the server is treated as not
        // being a desktop server.
        if (service != null) {
            String serverSoftware = service.getEnvironment().getVariable("SERVER_SOFTWARE");

            if (serverSoftware != null && serverSoftware.startsWith("Examplesoft Desktop Server")) {
                return true;
            }
        }

        return false;
    }

    static boolean isSupportedFeature(int feature) {
        boolean isSupported = false;

        switch (feature) {
            // Feature 1 is supported only when not on the desktop server, while feature 9 is the
            // reverse; every other listed number has a fixed answer.
            case 1:
                if (isDesktopServer()) {
                    isSupported = false;
                } else {
                    isSupported = true;
                }

                break;
            case 2:
                isSupported = true;
                break;
            case 3:
                isSupported = true;
                break;
            case 4:
                isSupported = true;
                break;
            case 5:
                isSupported = true;
                break;
            // Feature 6 shares the default branch, so it and any unlisted number, such as 0 or 13,
            // are unsupported.
            case 6:
            default:
                isSupported = false;
                break;
            case 7:
                isSupported = true;
                break;
            case 8:
                isSupported = true;
                break;
            case 9:
                if (isDesktopServer()) {
                    isSupported = true;
                } else {
                    isSupported = false;
                }
                break;
            case 10:
                isSupported = true;
                break;
            case 11:
                isSupported = false;
                break;
            // No break is needed here because this is the last case in the switch.
            case 12:
                isSupported = true;
        }

        return isSupported;
    }

}
