package standin;

import java.io.IOException;

class AccountPages implements StandIn.Site {

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        return false;
    }
}
