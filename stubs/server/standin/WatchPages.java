package standin;

import java.io.IOException;

class WatchPages implements StandIn.Site {

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        return false;
    }
}
