// Stand-in for the app's back end: the state of the stand-in server (users, auctions, cars, bids,
// stage tokens), loaded from stubs/server/data/fleet.xml and changed by the requests.
package fleetstub;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FleetState {

    /** A user, auction or car: its attributes from the data file as String fields. */
    public static class Item {
        public final String tag;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<String> images = new ArrayList<>();
        /** The texts' tip attribute (image), by image index; "" when absent. */
        public final List<String> imageTips = new ArrayList<>();
        /** Child elements other than image (a car's reports and their items), in order. */
        public final List<Item> children = new ArrayList<>();

        /** A copy with its own fields and images, as copyCar makes. */
        Item(Item other) {
            tag = other.tag;
            fields.putAll(other.fields);
            images.addAll(other.images);
            imageTips.addAll(other.imageTips);
            children.addAll(other.children);
        }

        Item(Element element) {
            tag = element.getTagName();
            NamedNodeMap attributes = element.getAttributes();

            for (int a = 0; a < attributes.getLength(); a++) {
                fields.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
            }

            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                if (((Element) child).getTagName().equals("image")) {
                    images.add(child.getTextContent().trim());
                    imageTips.add(((Element) child).getAttribute("tip"));
                } else {
                    children.add(new Item((Element) child));
                }
            }
        }

        /** The field's value, or "" when it is absent. */
        public String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    public static class Bid {
        public final String carSaleStatusID;
        public final String username;
        public final int amount;

        Bid(String carSaleStatusID, String username, int amount) {
            this.carSaleStatusID = carSaleStatusID;
            this.username = username;
            this.amount = amount;
        }
    }

    // Error codes (Status.ErrorCode) the server answers with; the app asks for a new token on "1".
    public static final String TOKEN_NOT_ACCEPTED = "1";
    public static final String INVALID_CREDENTIALS = "2";
    public static final String UNKNOWN_CAR = "3";
    public static final String BIDDING_CLOSED = "4";
    public static final String BID_TOO_LOW = "5";
    public static final String UNKNOWN_SLOT = "7";

    public final List<Item> users = new ArrayList<>();
    public final List<Item> auctions = new ArrayList<>();
    public final List<Item> cars = new ArrayList<>();
    public final List<Bid> bids = new ArrayList<>();
    /** The data file's other elements by tag (config, contact, branch, accessory, lookup). */
    public final Map<String, List<Item>> extras = new HashMap<>();
    /** Per user name: favourite carSaleStatusIDs, registered slot ids, push settings, search agents. */
    public final Map<String, Set<String>> favourites = new HashMap<>();
    public final Map<String, Set<String>> registrations = new HashMap<>();
    public final Map<String, Map<String, Integer>> settings = new HashMap<>();
    public final Map<String, List<Map<String, Object>>> searchAgents = new HashMap<>();
    /** "user/carSaleStatusID" → the bid agent's maximum. */
    public final Map<String, Integer> bidAgents = new LinkedHashMap<>();
    /** deviceID → push token. */
    public final Map<String, String> pushTokens = new HashMap<>();
    /** What the app reported or asked to send: logEvent entries and access-link requests. */
    public final List<String> events = new ArrayList<>();
    /** Stage token → slot id; tokenExpiry holds when each one stops being accepted. */
    private final Map<String, String> tokenSlots = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    /** carSaleStatusID → epoch millis when its bidding closes. */
    private final Map<String, Long> carEnds = new HashMap<>();
    public final int tokenSeconds;
    public final int expiringSeconds;
    /** How far this server's clock runs ahead of the real time, in the times the stage reports. */
    public volatile long clockOffsetMillis;

    private FleetState(Element root) {
        tokenSeconds = Integer.parseInt(root.getAttribute("tokenSeconds"));
        expiringSeconds = Integer.parseInt(root.getAttribute("expiringSeconds"));
        long startMillis = System.currentTimeMillis();
        NodeList nodes = root.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element element = (Element) nodes.item(i);
            Item item = new Item(element);

            switch (element.getTagName()) {
                case "user":
                    users.add(item);
                    break;
                case "auction":
                    LocalDate day = LocalDate.now().plusDays(Integer.parseInt(item.get("days")));
                    item.fields.put("date", day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " " + item.get("time"));
                    auctions.add(item);
                    break;
                case "car":
                    cars.add(item);
                    carEnds.put(item.get("carSaleStatusID"), startMillis + Long.parseLong(item.get("endsAfter")) * 1000);
                    break;
                case "bid":
                    bids.add(new Bid(item.get("car"), item.get("user"), Integer.parseInt(item.get("amount"))));
                    break;
                default:
                    extras.computeIfAbsent(element.getTagName(), tag -> new ArrayList<>()).add(item);
            }
        }
    }

    public static FleetState load(File file) throws Exception {
        return new FleetState(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
    }

    /** The user with this name and password, or null when they don't match a user in the data. */
    public synchronized Item user(String username, String password) {
        for (Item user : users) {
            if (user.get("username").equals(username) && user.get("password").equals(password)) {
                return user;
            }
        }

        return null;
    }

    public synchronized Item auction(String id) {
        for (Item auction : auctions) {
            if (auction.get("id").equals(id)) {
                return auction;
            }
        }

        return null;
    }

    public synchronized Item car(String carSaleStatusID) {
        for (Item car : cars) {
            if (car.get("carSaleStatusID").equals(carSaleStatusID)) {
                return car;
            }
        }

        return null;
    }

    public synchronized List<Item> carsInSlot(String slotId) {
        List<Item> result = new ArrayList<>();

        for (Item car : cars) {
            if (car.get("slot").equals(slotId)) {
                result.add(car);
            }
        }

        return result;
    }

    /** A new stage token for the slot, or null when there is no such auction. */
    public synchronized String newStageToken(String slotId) {
        if (auction(slotId) == null) {
            return null;
        }

        String token = UUID.randomUUID().toString();
        tokenSlots.put(token, slotId);
        tokenExpiry.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
        return token;
    }

    /** Whether the token was handed out for this slot and has not expired. */
    public synchronized boolean isValidToken(String token, String slotId) {
        Long expiry = tokenExpiry.get(token);

        if (expiry != null && expiry < System.currentTimeMillis()) {
            tokenSlots.remove(token);
            tokenExpiry.remove(token);
            expiry = null;
        }

        return expiry != null && tokenSlots.get(token).equals(slotId);
    }

    /** A copy of the car under new ids (carSaleStatusID, objectID, carId), added while the server runs. */
    public synchronized Item copyCar(String carSaleStatusID, String newId) {
        Item copy = new Item(car(carSaleStatusID));
        copy.fields.put("carSaleStatusID", newId);
        copy.fields.put("objectID", "9" + newId);
        copy.fields.put("carId", "7" + newId);
        cars.add(copy);
        carEnds.put(newId, carEnds.get(carSaleStatusID));
        return copy;
    }

    /** Stops accepting every stage token handed out so far, as when they expire. */
    public synchronized void expireTokens() {
        tokenSlots.clear();
        tokenExpiry.clear();
    }

    /** The number of stage tokens handed out that are still accepted. */
    public synchronized int tokenCount() {
        return tokenSlots.size();
    }

    public synchronized long endMillis(Item car) {
        return carEnds.get(car.get("carSaleStatusID"));
    }

    public synchronized boolean isRunning(Item car) {
        return System.currentTimeMillis() < endMillis(car);
    }

    /** The highest bid on the car, or null when nobody has bid. */
    public synchronized Bid highestBid(Item car) {
        Bid highest = null;

        for (Bid bid : bids) {
            if (bid.carSaleStatusID.equals(car.get("carSaleStatusID")) && (highest == null || bid.amount > highest.amount)) {
                highest = bid;
            }
        }

        return highest;
    }

    /** The highest bid, or the car's startBid while nobody has bid (the stage's HighestBid, the price the list sorts by). */
    public synchronized int highestAmount(Item car) {
        Bid highest = highestBid(car);
        return highest != null ? highest.amount : parseInt(car.get("startBid"));
    }

    /**
     * The lowest bid the car takes: while nobody has bid, its startBid (the minimum stake the app
     * shows); after that, anything above the highest bid.
     */
    public synchronized int minimumBid(Item car) {
        Bid highest = highestBid(car);
        return highest == null ? parseInt(car.get("startBid")) : highest.amount + 1;
    }

    /** The user's own highest bid on the car, 0 when none. */
    public synchronized int userBid(Item car, String username) {
        int amount = 0;

        for (Bid bid : bids) {
            if (bid.carSaleStatusID.equals(car.get("carSaleStatusID")) && bid.username.equals(username)) {
                amount = Math.max(amount, bid.amount);
            }
        }

        return amount;
    }

    /**
     * Places a bid for the user. Returns null when placed, else one of the error codes above.
     */
    public synchronized String placeBid(String username, String password, String carSaleStatusID, String amount) {
        if (user(username, password) == null) {
            return INVALID_CREDENTIALS;
        }

        Item car = car(carSaleStatusID);

        if (car == null) {
            return UNKNOWN_CAR;
        }

        if (!isRunning(car)) {
            return BIDDING_CLOSED;
        }

        int bid = parseInt(amount);

        if (bid < minimumBid(car)) {
            return BID_TOO_LOW;
        }

        bids.add(new Bid(carSaleStatusID, username, bid));
        runBidAgents(car);
        return null;
    }

    /**
     * Lets the car's bid agents answer: while an agent's user is not the highest bidder and its
     * maximum reaches the car's minimumBid, it bids the first bid step above the highest bid, at
     * most its maximum; while nobody has bid, the startBid.
     */
    public synchronized void runBidAgents(Item car) {
        int step = parseInt(car.get("bidIncrease").split(",")[0]);
        boolean placed = true;

        while (placed) {
            placed = false;
            Bid highest = highestBid(car);

            for (Map.Entry<String, Integer> agent : bidAgents.entrySet()) {
                String[] key = agent.getKey().split("/");
                int amount = Math.min(highest == null ? minimumBid(car) : highest.amount + step, agent.getValue());

                if (key[1].equals(car.get("carSaleStatusID")) && (highest == null || !highest.username.equals(key[0])) && amount >= minimumBid(car)) {
                    bids.add(new Bid(key[1], key[0], amount));
                    placed = true;
                    break;
                }
            }
        }
    }

    /** The number in the text, 0 when it is empty or not a number. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
