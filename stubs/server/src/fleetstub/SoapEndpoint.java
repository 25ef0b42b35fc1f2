// Stand-in for the app's back end: the SOAP service of the live stage (wsGetStageToken,
// wsGetStageCars, wsPlaceBid), answered from FleetState.
package fleetstub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SoapEndpoint implements HttpHandler {
    private static final String NAMESPACE = "http://tempuri.org/";

    private final FleetState state;

    public SoapEndpoint(FleetState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The app's SOAPAction is the namespace followed by the method name.
        String method = exchange.getRequestHeaders().getFirst("SOAPAction").substring(NAMESPACE.length());
        Map<String, String> params;

        try {
            params = readParams(FleetStubServer.readBody(exchange));
        } catch (Exception e) {
            throw new IOException(e);
        }

        StringBuilder root = new StringBuilder();

        switch (method) {
            case "wsGetStageToken":
                getStageToken(params, root);
                break;
            case "wsGetStageCars":
                getStageCars(params, root);
                break;
            case "wsPlaceBid":
                placeBid(params, root);
                break;
        }

        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>"
                + "<AutoBLOX>" + root + "</AutoBLOX>"
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        FleetStubServer.send(exchange, 200, "text/xml; charset=utf-8", reply);
    }

    /** The children of the method element inside soap Body, by local name, with their text. */
    static Map<String, String> readParams(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Map<String, String> params = new HashMap<>();
        Element soapBody = firstChild(envelope, "Body");
        Element methodElement = soapBody == null ? null : firstChild(soapBody, null);

        if (methodElement != null) {
            NodeList children = methodElement.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    params.put(children.item(i).getLocalName(), children.item(i).getTextContent());
                }
            }
        }

        return params;
    }

    private static Element firstChild(Element parent, String localName) {
        NodeList children = parent.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(child.getLocalName()))) {
                return (Element) child;
            }
        }

        return null;
    }

    /** True when no user is sent, or the sent user matches one in the data. */
    private boolean credentialsAccepted(Map<String, String> params) {
        return !params.containsKey("usrLoginName") || state.user(params.get("usrLoginName"), params.getOrDefault("usrPassword", "")) != null;
    }

    private void getStageToken(Map<String, String> params, StringBuilder root) {
        if (!credentialsAccepted(params)) {
            status(root, "false", FleetState.INVALID_CREDENTIALS, "invalid credentials");
            return;
        }

        String token = state.newStageToken(params.getOrDefault("slotID", ""));

        if (token == null) {
            status(root, "false", FleetState.UNKNOWN_SLOT, "unknown slot");
            return;
        }

        root.append("<Stage>");
        element(root, "token", token);
        root.append("</Stage>");
    }

    private void getStageCars(Map<String, String> params, StringBuilder root) {
        String slotId = params.getOrDefault("slotID", "");

        if (!state.isValidToken(params.getOrDefault("token", ""), slotId)) {
            status(root, "false", FleetState.TOKEN_NOT_ACCEPTED, "token invalid or expired");
            return;
        }

        if (!credentialsAccepted(params)) {
            status(root, "false", FleetState.INVALID_CREDENTIALS, "invalid credentials");
            return;
        }

        // With no user sent, nobody is the highest bidder and there are no own bids.
        String username = params.get("usrLoginName");
        long now = System.currentTimeMillis();
        root.append("<Stage>");
        element(root, "ServerTimeUTC", utc("yyyy-MM-dd HH:mm:ss.SSS", now + state.clockOffsetMillis));

        synchronized (state) {
            for (FleetState.Item car : state.carsInSlot(slotId)) {
                FleetState.Bid highest = state.highestBid(car);
                int highestAmount = state.highestAmount(car);
                boolean running = state.isRunning(car);
                int reserve = FleetState.parseInt(car.get("reservePrice"));
                String[] steps = car.get("bidIncrease").split(",");
                String finalStatus = "0";

                // Closed: unsold without bids, sold when the reserve price is reached (or there is
                // none), else sold under reservation.
                if (!running) {
                    finalStatus = highest == null ? "5" : (highestAmount >= reserve ? "4" : "3");
                }

                root.append("<StageCar>");
                element(root, "CarSaleStatusID", car.get("carSaleStatusID"));
                element(root, "IsStageON", car.get("stage"));
                element(root, "HighestBid", String.valueOf(highestAmount));
                element(root, "IsHighestBidder", highest != null && highest.username.equals(username) ? "1" : "0");
                element(root, "UserBid", String.valueOf(username == null ? 0 : state.userBid(car, username)));
                element(root, "IsRunning", running ? "1" : "0");
                element(root, "TenderFinalStatus", finalStatus);
                element(root, "IsExpiring", running && state.endMillis(car) - now <= state.expiringSeconds * 1000L ? "1" : "0");
                // The price slider shows how far the highest bid is towards the reserve price;
                // animated once it is reached, hidden without a reserve price or after closing.
                element(root, "SliderIndex", reserve <= 0 || !running ? "-1" : (highestAmount >= reserve ? "1" : "0"));
                element(root, "SliderMargin", reserve <= 0 ? "" : String.valueOf(Math.min(100, highestAmount * 100 / reserve)));

                for (int i = 0; i < 3; i++) {
                    element(root, "BidIncrease0" + (i + 1), i < steps.length ? steps[i].trim() : "");
                }

                element(root, "ExpTimeUTC", utc("yyyy-MM-dd HH:mm:ss", state.endMillis(car) + state.clockOffsetMillis));
                root.append("</StageCar>");
            }
        }

        root.append("</Stage>");
    }

    private void placeBid(Map<String, String> params, StringBuilder root) {
        String error = state.placeBid(params.getOrDefault("usrLoginName", ""), params.getOrDefault("usrPassword", ""), params.getOrDefault("carSaleStatusID", ""), params.getOrDefault("bid", ""));

        if (error == null) {
            status(root, "true", "", "");
            return;
        }

        String message;

        switch (error) {
            case FleetState.INVALID_CREDENTIALS: message = "invalid credentials"; break;
            case FleetState.UNKNOWN_CAR: message = "unknown car"; break;
            case FleetState.BIDDING_CLOSED: message = "bidding on this car has closed"; break;
            default: message = "bid is not higher than the highest bid";
        }

        status(root, "false", error, message);
    }

    private static void status(StringBuilder root, String success, String errorCode, String errorMessage) {
        root.append("<Status>");
        element(root, "Success", success);
        element(root, "ErrorCode", errorCode);
        element(root, "ErrorMessage", errorMessage);
        root.append("</Status>");
    }

    private static String utc(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static void element(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
