// Stand-in for the V2Ray core library (a host engine, not rebuilt). It lets the app's V engine run:
// a point checks that its config is JSON and reports running or the error; it carries no traffic.
package libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

public class Libv2ray {
    public static String checkVersionX() {
        return "stand-in core 0.0 (carries no traffic)";
    }

    public static V2RayPoint newV2RayPoint() {
        return new V2RayPoint();
    }

    public static class V2RayPoint {
        public String configureFileContent = "";
        private volatile boolean running;

        /**
         * Starts the core with configureFileContent; throws when it is not a JSON object.
         */
        public void runLoop() throws JSONException {
            new JSONObject(configureFileContent);
            running = true;
        }

        public void stopLoop() {
            running = false;
        }

        public boolean getIsRunning() {
            return running;
        }
    }
}
