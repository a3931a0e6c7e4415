package standin;

import java.io.IOException;

class AccountPages implements StandIn.Site {

    /** The masthead of www.youtube.com pages: the account picker when the request is logged in. */
    static String masthead(StandIn.Request request) {
        return "";
    }

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        return false;
    }
}
