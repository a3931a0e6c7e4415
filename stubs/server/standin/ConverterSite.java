package standin;

import java.io.IOException;

class ConverterSite implements StandIn.Site {

    @Override
    public boolean handle(StandIn.Request request) throws IOException {
        return false;
    }
}
