package standin;

import java.io.IOException;

class BrowsePages implements StandIn.Site {

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        return false;
    }
}
