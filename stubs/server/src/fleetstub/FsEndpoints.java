// Stand-in for the app's back end: the HTTP calls of the app's FleetApi request layer (config.php,
// dealer profile, lookup values, accessories, brands and models, searchFS, the "function" calls and
// the price list), answered from FleetState. Requests are forms (query and body) or, for
// updateSearchAgent, a JSON body; the user is usrLoginName / usrPassword. URLs in replies are built
// from the request's Host header, so they point back at this server.
package fleetstub;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

import static fleetstub.SoapEndpoint.element;

public class FsEndpoints {
    /** Car fields that are the server's own settings (see fleet.xml), never sent as such. */
    private static final List<String> SERVER_FIELDS = Arrays.asList("slot", "stage", "endsAfter", "startBid", "reservePrice", "bidIncrease", "accessoriesIds");

    /** Filters whose value is one or more ("A, B") values a car field must equal. */
    private static final String[][] LIST_FILTERS = {{"merk", "merk"}, {"model", "model"}, {"brandstof", "brandstof"}, {"kleur", "kleur"}, {"soort", "soort"}, {"transmissie", "transmission"}, {"vestiging", "vestiging"}};

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private final FleetState state;

    private FsEndpoints(FleetState state) {
        this.state = state;
    }

    public static void register(FleetStubServer stub) {
        FsEndpoints fs = new FsEndpoints(stub.getState());
        stub.route("/config.php", fs::config);
        stub.route("/fs/dealer_info.php", fs::dealerInfo);
        stub.route("/fs/lookup_values.php", fs::lookupValues);
        stub.route("/fs/accessories.php", fs::accessories);
        stub.route("/fs/brand_model.php", fs::brandModel);
        stub.route("/fs/search.php", fs::search);
        stub.route("/fs/functions.php", fs::functions);
        stub.route("/fs/prices.pdf", fs::prices);
    }

    /** config.php: name/value items; "status unsupportedVersion" below minVersion; a deviceID. */
    private void config(HttpExchange exchange) throws IOException {
        Map<String, Object> params = params(exchange);
        String base = base(exchange);
        StringBuilder items = new StringBuilder();

        synchronized (state) {
            if (compareVersions(text(params, "version"), configValue("minVersion")) < 0) {
                item(items, "status", "unsupportedVersion");
            }

            item(items, "deviceID", text(params, "deviceID").isEmpty() ? UUID.randomUUID().toString() : text(params, "deviceID"));
            item(items, "searchFS", base + "/fs/search.php");
            item(items, "accessories", base + "/fs/accessories.php");
            item(items, "brandModel", base + "/fs/brand_model.php");
            item(items, "dealerInfo", base + "/fs/dealer_info.php");
            item(items, "fs_lookup_values", base + "/fs/lookup_values.php");
            item(items, "fs_lookup_values_testserver", base + "/fs/lookup_values.php");
            item(items, "fs_lookup_values_acceptance_server", base + "/fs/lookup_values.php");
            item(items, "pricesUrl", base + "/fs/prices.pdf");

            for (FleetState.Item config : extras("config")) {
                if (!config.get("name").equals("minVersion") && !config.get("name").equals("updateText")) {
                    item(items, config.get("name"), config.get("value"));
                }
            }
        }

        FleetStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><config>" + items + "</config>");
    }

    /** The dealer profile: the brands on offer, the branches and the contacts. */
    private void dealerInfo(HttpExchange exchange) throws IOException {
        Map<String, Object> profile = new LinkedHashMap<>();

        synchronized (state) {
            profile.put("brands", new ArrayList<>(distinct("merk")));
            profile.put("branches", fieldMaps(extras("branch")));
            profile.put("contacts", fieldMaps(extras("contact")));
        }

        Map<String, Object> reply = ok();
        reply.put("profile", profile);
        sendJson(exchange, reply);
    }

    /** The lookup lists of the search form; colours and fuels are those of the cars. */
    private void lookupValues(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = ok();

        synchronized (state) {
            for (FleetState.Item lookup : extras("lookup")) {
                ((List<Object>) reply.computeIfAbsent(lookup.get("list"), list -> new ArrayList<>())).add(lookup.get("value"));
            }

            reply.put("colorItems", idNames(distinct("kleur")));
            reply.put("fuelItems", idNames(distinct("brandstof")));
            List<Object> blueprints = new ArrayList<>();

            for (FleetState.Item blueprint : extras("blueprint")) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", blueprint.get("id"));
                item.put("imageUrl", base(exchange) + blueprint.get("image"));
                blueprints.add(item);
            }

            reply.put("blueprintImageItems", blueprints);
        }

        sendJson(exchange, reply);
    }

    private void accessories(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><accessories>");

        synchronized (state) {
            for (FleetState.Item accessory : extras("accessory")) {
                xml.append("<accessory>");
                element(xml, "id", accessory.get("id"));
                element(xml, "name", accessory.get("name"));
                element(xml, "imageURL", base(exchange) + accessory.get("image"));
                xml.append("</accessory>");
            }
        }

        FleetStubServer.send(exchange, 200, "text/xml; charset=utf-8", xml + "</accessories>");
    }

    /** Each brand of the cars with its models. */
    private void brandModel(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><brands>");

        synchronized (state) {
            for (String brand : distinct("merk")) {
                xml.append("<brand>");
                element(xml, "name", brand);
                xml.append("<models>");
                Set<String> models = new LinkedHashSet<>();

                for (FleetState.Item car : state.cars) {
                    if (car.get("merk").equals(brand)) {
                        models.add(car.get("model"));
                    }
                }

                for (String model : models) {
                    element(xml, "model", model);
                }

                xml.append("</models></brand>");
            }
        }

        FleetStubServer.send(exchange, 200, "text/xml; charset=utf-8", xml + "</brands>");
    }

    /**
     * searchFS: the cars matching the filters, sorted by the sort key sent as a parameter name
     * and paged by startAt/limit, with resultCount (all matches) and the auction list. With
     * function retrieveObjects, the cars with the given objectIDs. A slot id in veiling adds the
     * stage fields.
     */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, Object> params = params(exchange);
        FleetState.Item user = user(params);

        if (user == null) {
            sendJson(exchange, status("invalidCredentials"));
            return;
        }

        String username = user.get("username");
        Map<String, Object> reply = ok();

        synchronized (state) {
            List<FleetState.Item> found = new ArrayList<>();
            List<String> objectIds = Arrays.asList(text(params, "objects").split(","));

            for (FleetState.Item car : state.cars) {
                if (text(params, "function").equals("retrieveObjects") ? objectIds.contains(car.get("objectID")) : matches(car, params, username)) {
                    found.add(car);
                }
            }

            found.sort(sortOrder(params));
            int startAt = Math.min(FleetState.parseInt(text(params, "startAt")), found.size());
            int limit = params.containsKey("limit") ? FleetState.parseInt(text(params, "limit")) : found.size();
            List<Object> objects = new ArrayList<>();

            for (FleetState.Item car : found.subList(startAt, Math.min(startAt + limit, found.size()))) {
                objects.add(carJson(car, username, base(exchange)));
            }

            reply.put("objects", objects);
            reply.put("resultCount", found.size());
            reply.put("veilingList", auctionList(username));
            FleetState.Item slot = state.auction(text(params, "veiling"));

            if (slot != null) {
                int stageCars = 0;

                for (FleetState.Item car : state.carsInSlot(slot.get("id"))) {
                    stageCars += car.get("stage").equals("1") ? 1 : 0;
                }

                reply.put("stageCarCount", String.valueOf(stageCars));
                reply.put("slotTime", slot.get("time"));
            }
        }

        sendJson(exchange, reply);
    }

    /** The "function" calls. Only login, checkVersion, sendLink, logEvent and registerPushToken go without a user. */
    private void functions(HttpExchange exchange) throws IOException {
        Map<String, Object> params = params(exchange);
        String function = text(params, "function");
        FleetState.Item user = user(params);
        String username = user == null ? "" : user.get("username");
        Map<String, Object> reply = null;

        if (user == null && !Arrays.asList("login", "checkVersion", "sendLink", "logEvent", "registerPushToken").contains(function)) {
            sendJson(exchange, status("invalidCredentials"));
            return;
        }

        synchronized (state) {
            switch (function) {
                case "login":
                    reply = status(user == null ? "invalidCredentials" : "ok");
                    break;
                case "checkVersion":
                    reply = checkVersion(params, exchange.getRequestHeaders().getFirst("User-Agent"));
                    break;
                case "sendLink":
                    reply = status(text(params, "email").matches("[^@ ]+@[^@ ]+\\.[^@ ]+") ? "ok" : "invalidEmail");

                    if (reply.get("status").equals("ok")) {
                        state.events.add("sendLink " + text(params, "email"));
                    }
                    break;
                case "logEvent":
                    state.events.add("logEvent " + text(params, "eventTimestamp") + " " + text(params, "logEvent") + " " + text(params, "logValue"));
                    reply = ok();
                    break;
                case "registerPushToken":
                    state.pushTokens.put(text(params, "deviceID"), text(params, "token"));
                    reply = ok();
                    break;
                case "setFavorite":
                    reply = setFavorite(params, username);
                    break;
                case "didStageRecentlyBecomeActive":
                    reply = activeStage();
                    break;
                case "registerForAuction":
                case "unregisterForAuction":
                    reply = registration(params, username, function.equals("registerForAuction"));
                    break;
                case "getSearchAgentList":
                    reply = ok();
                    reply.put("list", agents(username));
                    reply.put("settings_push_enabled", userSettings(username).get("pushSearchProfile") == 0 ? "0" : "1");
                    break;
                case "deleteSearchAgent":
                    reply = status(agents(username).removeIf(agent -> agent.get("id").equals(text(params, "searchAgentId"))) ? "ok" : "failed");
                    break;
                case "updateSearchAgent":
                    reply = updateSearchAgent(params, username);
                    break;
                case "getSettings":
                    reply = ok();
                    reply.putAll(userSettings(username));
                    break;
                case "setSettings":
                    for (String key : Arrays.asList("pushSearchProfile", "pushOverbidden", "pushAuctions", "pushAuctionsBefore")) {
                        if (params.containsKey(key)) {
                            userSettings(username).put(key, FleetState.parseInt(text(params, key)));
                        }
                    }

                    reply = ok();
                    break;
                case "getAgenda":
                    reply = ok();
                    reply.put("list", auctionList(username));
                    break;
                case "getCurrentBids":
                    reply = currentBids(params, username);
                    break;
                case "setBid":
                    reply = setBid(params, user);
                    break;
                case "setBidAgent":
                    reply = setBidAgent(params, username);
                    break;
            }
        }

        sendJson(exchange, reply);
    }

    /** A one-page PDF listing each car with its highest bid. */
    private void prices(HttpExchange exchange) throws IOException {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL (Prijslijst) Tj");

        synchronized (state) {
            for (FleetState.Item car : state.cars) {
                String line = car.get("CarSlotIndex") + "  " + car.get("licenceNrForDisplay") + "  " + car.get("title") + "  EUR " + state.highestAmount(car);
                text.append(" T* (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replaceAll("[^\\x20-\\x7e]", "?")).append(") Tj");
            }
        }

        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
                "<</Length " + (text.length() + 3) + ">>\nstream\n" + text + " ET\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");

        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }

        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        FleetStubServer.send(exchange, 200, "application/pdf", pdf.toString());
    }

    /** The app's version comes from its User-Agent (FleetSelect/x.y). */
    private Map<String, Object> checkVersion(Map<String, Object> params, String userAgent) {
        String version = userAgent == null ? "" : userAgent.replaceAll("^FleetSelect/([0-9.]+).*$", "$1");
        Map<String, Object> reply = ok();
        reply.put("versionIsSupported", compareVersions(version, configValue("minVersion")) >= 0 ? "1" : "0");
        reply.put("updateText", version.equals(text(params, "updateTextCheckedAppVersion")) ? "" : configValue("updateText"));
        return reply;
    }

    private Map<String, Object> setFavorite(Map<String, Object> params, String username) {
        if (state.car(text(params, "carSaleStatusID")) == null) {
            return status("failed");
        }

        if (text(params, "isFavorite").equals("1")) {
            userSet(state.favourites, username).add(text(params, "carSaleStatusID"));
        } else {
            userSet(state.favourites, username).remove(text(params, "carSaleStatusID"));
        }

        Map<String, Object> reply = ok();
        reply.put("favoriteSet", text(params, "isFavorite").equals("1") ? "1" : "0");
        return reply;
    }

    /** Today's auction whose stage is active, if any. */
    private Map<String, Object> activeStage() {
        Map<String, Object> reply = ok();
        reply.put("stageRecentlyBecameActive", "0");

        for (FleetState.Item auction : state.auctions) {
            if (auction.get("stageIsActive").equals("1") && auction.get("date").startsWith(LocalDate.now().format(DATE))) {
                reply.put("stageRecentlyBecameActive", "1");
                reply.put("slotId", auction.get("id"));
                reply.put("title", "Podium");
                reply.put("stageTitle", auction.get("name"));
                break;
            }
        }

        return reply;
    }

    /** Registration for a physical auction, limited to its registrationsLimit dealers. */
    private Map<String, Object> registration(Map<String, Object> params, String username, boolean register) {
        FleetState.Item auction = state.auction(text(params, "slotId"));
        Map<String, Object> reply;

        if (auction == null || !auction.get("isPhysicalAuction").equals("1")) {
            return status("unknownAuction");
        }

        boolean registered = userSet(state.registrations, username).contains(auction.get("id"));

        if (register && registered) {
            return status("alreadyRegistered");
        } else if (register && limitReached(auction)) {
            return status("registrationsLimitReached");
        } else if (!register && !registered) {
            return status("notRegistered");
        }

        if (register) {
            userSet(state.registrations, username).add(auction.get("id"));
            state.events.add("registerForAuction " + auction.get("id") + " " + text(params, "emailAddress"));
            reply = ok();
            reply.put("title", "Aangemeld");
            reply.put("message", "U bent aangemeld voor de fysieke veiling van [auctionDate]. Uw QR-code is verstuurd naar " + text(params, "emailAddress") + ".");
        } else {
            userSet(state.registrations, username).remove(auction.get("id"));
            reply = ok();
            reply.put("title", "Afgemeld");
            reply.put("message", "U bent afgemeld voor de fysieke veiling van [auctionDate].");
        }

        reply.put("newVeilingList", auctionList(username));
        return reply;
    }

    /** A new agent (id "-1") gets the next id, up to config searchAgentLimit; else it replaces its namesake. */
    private Map<String, Object> updateSearchAgent(Map<String, Object> params, String username) {
        Map<String, Object> agent = new LinkedHashMap<>((Map<String, Object>) params.get("searchAgent"));
        List<Map<String, Object>> agents = agents(username);
        Map<String, Object> reply = ok();

        if (agent.get("id").equals("-1")) {
            if (agents.size() >= FleetState.parseInt(configValue("searchAgentLimit"))) {
                return status("reachedLimit");
            }

            int id = 1;

            for (List<Map<String, Object>> list : state.searchAgents.values()) {
                for (Map<String, Object> other : list) {
                    id = Math.max(id, FleetState.parseInt((String) other.get("id")) + 1);
                }
            }

            agent.put("id", String.valueOf(id));
            agents.add(agent);
            reply.put("searchAgentIsNew", "1");
        } else {
            int index = -1;

            for (int i = 0; i < agents.size(); i++) {
                index = agents.get(i).get("id").equals(agent.get("id")) ? i : index;
            }

            if (index == -1) {
                return status("failed");
            }

            agents.set(index, agent);
            reply.put("searchAgentIsNew", "0");
        }

        return reply;
    }

    private Map<String, Object> currentBids(Map<String, Object> params, String username) {
        FleetState.Item car = state.car(text(params, "carSaleStatusID"));

        if (car == null) {
            return status("failed");
        }

        Map<String, Object> reply = ok();
        FleetState.Bid highest = state.highestBid(car);
        Integer agent = state.bidAgents.get(username + "/" + car.get("carSaleStatusID"));
        reply.put("highestBid", highest == null ? "-" : String.valueOf(highest.amount));
        reply.put("userBid", state.userBid(car, username) == 0 ? "-" : String.valueOf(state.userBid(car, username)));
        reply.put("userBidAgent", agent == null ? "-" : String.valueOf(agent));
        return reply;
    }

    /** The amount as typed: only its digits count ("€ 5.250" is 5250). */
    private Map<String, Object> setBid(Map<String, Object> params, FleetState.Item user) {
        String error = state.placeBid(user.get("username"), user.get("password"), text(params, "carSaleStatusID"), text(params, "amount").replaceAll("[^0-9]", ""));

        if (error == null) {
            return ok();
        }

        Map<String, Object> reply = status("failed");
        reply.put("errorMessage", errorMessage(error));
        return reply;
    }

    /** An amount of 0 removes the agent; otherwise it bids for the user at once where it can. */
    private Map<String, Object> setBidAgent(Map<String, Object> params, String username) {
        FleetState.Item car = state.car(text(params, "carSaleStatusID"));
        int maxBid = FleetState.parseInt(text(params, "amount").replaceAll("[^0-9]", ""));
        String key = username + "/" + text(params, "carSaleStatusID");
        Map<String, Object> reply;

        if (car == null || (maxBid > 0 && !state.isRunning(car))) {
            reply = status("failed");
            reply.put("errorMessage", errorMessage(car == null ? FleetState.UNKNOWN_CAR : FleetState.BIDDING_CLOSED));
            return reply;
        }

        reply = ok();

        if (maxBid == 0) {
            state.bidAgents.remove(key);
            reply.put("maxBid", "-1");
            reply.put("overbiddenDirectly", "0");
        } else {
            state.bidAgents.put(key, maxBid);
            state.runBidAgents(car);
            FleetState.Bid highest = state.highestBid(car);
            reply.put("maxBid", String.valueOf(maxBid));
            reply.put("overbiddenDirectly", highest != null && !highest.username.equals(username) ? "1" : "0");
        }

        return reply;
    }

    private static String errorMessage(String error) {
        switch (error) {
            case FleetState.BID_TOO_LOW:
                return "Uw bod moet hoger zijn dan het hoogste bod.";
            case FleetState.BIDDING_CLOSED:
                return "Er kan niet meer op deze auto worden geboden.";
            case FleetState.UNKNOWN_CAR:
                return "Deze auto is niet gevonden.";
            default:
                return "Het bod kon niet worden geplaatst.";
        }
    }

    /** Whether the car passes every filter sent; with spider=1 it must also match one of the user's search agents. */
    private boolean matches(FleetState.Item car, Map<String, Object> params, String username) {
        for (String[] filter : LIST_FILTERS) {
            if (!text(params, filter[0]).isEmpty() && !Arrays.asList(text(params, filter[0]).split(", ")).contains(car.get(filter[1]))) {
                return false;
            }
        }

        FleetState.Item auction = state.auction(car.get("slot"));
        String plate = text(params, "kenteken").replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        int age = Year.now().getValue() - FleetState.parseInt(car.get("bouwjaar"));
        int km = FleetState.parseInt(car.get("kmstand"));

        if (!car.get("licenceNrForDisplay").replace("-", "").toUpperCase(Locale.ROOT).contains(plate)
                || (!text(params, "veiling").isEmpty() && !text(params, "veiling").equals(auction.get("id")) && !text(params, "veiling").equals(auction.get("name")))
                || !auction.get("date").startsWith(text(params, "veiling_date").replace(" (vandaag)", ""))
                || !inRange(age, text(params, "car_age_vanaf"), text(params, "car_age_tot"))
                || !inRange(km, text(params, "kilometerstand_vanaf"), text(params, "kilometerstand_tot"))
                || Arrays.asList(text(params, "excludeIds").split(",")).contains(car.get("carSaleStatusID"))) {
            return false;
        }

        if (text(params, "mijnBiedingenEnBewaard").equals("1") && state.userBid(car, username) == 0 && !userSet(state.favourites, username).contains(car.get("carSaleStatusID"))) {
            return false;
        }

        if (text(params, "spider").equals("1")) {
            for (Map<String, Object> agent : agents(username)) {
                if (matches(car, agentFilters(agent), username)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /** A search agent's filters as search parameters. */
    private static Map<String, Object> agentFilters(Map<String, Object> agent) {
        Map<String, Object> filters = new HashMap<>();

        for (String key : Arrays.asList("merk", "model", "brandstof", "kleur", "soort", "vestiging")) {
            filters.put(key, agent.getOrDefault(key, ""));
        }

        String[] km = range(String.valueOf(agent.getOrDefault("kilometerstand", "")));
        String[] age = range(String.valueOf(agent.getOrDefault("car_age", "")));
        filters.put("kilometerstand_vanaf", km[0]);
        filters.put("kilometerstand_tot", km[1]);
        filters.put("car_age_vanaf", age[0]);
        filters.put("car_age_tot", age[1]);
        filters.put("transmissie", "1".equals(agent.get("onlyAutomaticTransmission")) ? "Automaat" : "");
        return filters;
    }

    /** "vanaf X", "tot Y" or "X-Y", as the app's filter form writes a range. */
    private static String[] range(String value) {
        if (value.startsWith("vanaf ")) {
            return new String[]{value.substring(6), ""};
        } else if (value.startsWith("tot ")) {
            return new String[]{"", value.substring(4)};
        } else if (value.contains("-")) {
            return new String[]{value.substring(0, value.indexOf('-')), value.substring(value.indexOf('-') + 1)};
        }

        return new String[]{"", ""};
    }

    /** The bounds' digits ("10.000 km", "3 jaar"); an empty bound is open. */
    private static boolean inRange(int value, String from, String to) {
        from = from.replaceAll("[^0-9]", "");
        to = to.replaceAll("[^0-9]", "");
        return (from.isEmpty() || value >= Integer.parseInt(from)) && (to.isEmpty() || value <= Integer.parseInt(to));
    }

    /** sortAsc (auction, then lot number; the default), sortDesc, sortPriceAsc/Desc, sortKmAsc, sortYearDesc. */
    private Comparator<FleetState.Item> sortOrder(Map<String, Object> params) {
        Comparator<FleetState.Item> byLot = Comparator.comparing((FleetState.Item car) -> sortableDate(state.auction(car.get("slot")).get("date")))
                .thenComparingInt(car -> FleetState.parseInt(car.get("CarSlotIndex")));

        if (text(params, "sortDesc").equals("1")) {
            return byLot.reversed();
        } else if (text(params, "sortPriceAsc").equals("1")) {
            return Comparator.comparingInt(state::highestAmount);
        } else if (text(params, "sortPriceDesc").equals("1")) {
            return Comparator.comparingInt((FleetState.Item car) -> state.highestAmount(car)).reversed();
        } else if (text(params, "sortKmAsc").equals("1")) {
            return Comparator.comparingInt(car -> FleetState.parseInt(car.get("kmstand")));
        } else if (text(params, "sortYearDesc").equals("1")) {
            return Comparator.comparingInt((FleetState.Item car) -> FleetState.parseInt(car.get("bouwjaar"))).reversed();
        }

        return byLot;
    }

    /** "dd-MM-yyyy HH:mm" as "yyyy-MM-dd HH:mm". */
    private static String sortableDate(String date) {
        return date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + date.substring(10);
    }

    /** A car as the app reads it: its data fields plus auction, pictures, bids and what the user may do. */
    private Map<String, Object> carJson(FleetState.Item car, String username, String base) {
        Map<String, Object> json = new LinkedHashMap<>();

        for (Map.Entry<String, String> field : car.fields.entrySet()) {
            if (!SERVER_FIELDS.contains(field.getKey())) {
                json.put(field.getKey(), field.getValue());
            }
        }

        FleetState.Item auction = state.auction(car.get("slot"));
        FleetState.Bid highest = state.highestBid(car);
        String running = state.isRunning(car) ? "1" : "0";
        List<Object> images = new ArrayList<>();

        for (String image : car.images) {
            images.add(base + image);
        }

        json.put("veilingId", auction.get("id"));
        json.put("veilingName", auction.get("name"));
        json.put("veilingTimeIndexText", "Sluit op");
        json.put("veilingTimeForDisplay", auction.get("date"));
        json.put("images", images);
        json.put("highestBid", highest == null ? "-" : String.valueOf(highest.amount));
        json.put("userBid", state.userBid(car, username) == 0 ? "-" : String.valueOf(state.userBid(car, username)));
        json.put("isFavorite", userSet(state.favourites, username).contains(car.get("carSaleStatusID")) ? "1" : "0");
        json.put("showSetBid", running);
        json.put("showSetBidAgent", running);
        json.put("isLimitReached", !car.get("reservePrice").isEmpty() && state.highestAmount(car) >= FleetState.parseInt(car.get("reservePrice")) ? "1" : "0");
        json.put("increaseBidMinimum", car.get("bidIncrease").split(",")[0]);

        for (FleetState.Item report : car.children) {
            json.put(report.tag, reportJson(report, base));
        }

        if (!car.get("accessoriesIds").isEmpty()) {
            Map<String, Object> report = (Map<String, Object>) json.computeIfAbsent("accessoriesReport", key -> new LinkedHashMap<>());
            report.put("accessoriesIds", car.get("accessoriesIds"));
        }

        return json;
    }

    /**
     * A car's report (accessoriesReport, damageReport, technicalReport): its fields, its items
     * as an array named after their tag plus "s" (damageItem → damageItems), and the pictures of
     * an item as images [{imageURL, imageItemForDisplay}].
     */
    private static Map<String, Object> reportJson(FleetState.Item item, String base) {
        Map<String, Object> json = new LinkedHashMap<>(item.fields);

        for (FleetState.Item child : item.children) {
            ((List<Object>) json.computeIfAbsent(child.tag + "s", key -> new ArrayList<>())).add(reportJson(child, base));
        }

        if (!item.images.isEmpty()) {
            List<Object> images = new ArrayList<>();

            for (int i = 0; i < item.images.size(); i++) {
                Map<String, Object> image = new LinkedHashMap<>();
                image.put("imageURL", base + item.images.get(i));

                if (!item.imageTips.get(i).isEmpty()) {
                    image.put("imageItemForDisplay", item.imageTips.get(i));
                }

                images.add(image);
            }

            json.put("images", images);
        }

        return json;
    }

    /** The auctions by date, with the user's registration and today/tomorrow day headers. */
    private List<Object> auctionList(String username) {
        List<FleetState.Item> auctions = new ArrayList<>(state.auctions);
        auctions.sort(Comparator.comparing(auction -> sortableDate(auction.get("date"))));
        List<Object> list = new ArrayList<>();

        for (FleetState.Item auction : auctions) {
            LocalDate day = LocalDate.parse(auction.get("date").substring(0, 10), DATE);
            String dayText = day.format(DateTimeFormatter.ofPattern("EEEE d MMMM", new Locale("nl")));
            boolean registered = userSet(state.registrations, username).contains(auction.get("id"));
            Map<String, Object> json = new LinkedHashMap<>(auction.fields);
            json.remove("days");
            json.remove("registrationsLimit");
            json.put("day", dayText);
            json.put("dayFriendlyV2", day.equals(LocalDate.now()) ? "Vandaag" : day.equals(LocalDate.now().plusDays(1)) ? "Morgen" : dayText);
            json.put("registered", registered ? "1" : "0");
            json.put("registrationsLimitReached", limitReached(auction) ? "1" : "0");

            if (registered) {
                json.put("qrCodeText", "FLEETSELECT-" + auction.get("id") + "-" + username);
            }

            list.add(json);
        }

        return list;
    }

    private boolean limitReached(FleetState.Item auction) {
        int count = 0;

        for (Set<String> slots : state.registrations.values()) {
            count += slots.contains(auction.get("id")) ? 1 : 0;
        }

        return FleetState.parseInt(auction.get("registrationsLimit")) > 0 && count >= FleetState.parseInt(auction.get("registrationsLimit"));
    }

    private List<FleetState.Item> extras(String tag) {
        return state.extras.getOrDefault(tag, new ArrayList<>());
    }

    private String configValue(String name) {
        for (FleetState.Item config : extras("config")) {
            if (config.get("name").equals(name)) {
                return config.get("value");
            }
        }

        return "";
    }

    /** The cars' values of the field, sorted, once each. */
    private TreeSet<String> distinct(String field) {
        TreeSet<String> values = new TreeSet<>();

        for (FleetState.Item car : state.cars) {
            values.add(car.get(field));
        }

        return values;
    }

    private static List<Object> idNames(TreeSet<String> names) {
        List<Object> list = new ArrayList<>();

        for (String name : names) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", String.valueOf(list.size() + 1));
            item.put("name", name);
            list.add(item);
        }

        return list;
    }

    private static List<Object> fieldMaps(List<FleetState.Item> items) {
        List<Object> list = new ArrayList<>();

        for (FleetState.Item item : items) {
            list.add(new LinkedHashMap<>(item.fields));
        }

        return list;
    }

    private static Set<String> userSet(Map<String, Set<String>> sets, String username) {
        return sets.computeIfAbsent(username, name -> new HashSet<>());
    }

    private List<Map<String, Object>> agents(String username) {
        return state.searchAgents.computeIfAbsent(username, name -> new ArrayList<>());
    }

    /** Push settings as numbers: 1 = on, pushAuctionsBefore in minutes. */
    private Map<String, Integer> userSettings(String username) {
        return state.settings.computeIfAbsent(username, name -> new LinkedHashMap<>(Map.of("pushSearchProfile", 1, "pushOverbidden", 1, "pushAuctions", 1, "pushAuctionsBefore", 10)));
    }

    private FleetState.Item user(Map<String, Object> params) {
        return state.user(text(params, "usrLoginName"), text(params, "usrPassword"));
    }

    /** The query's and the body's fields: a form, or a JSON object for a JSON body. */
    private static Map<String, Object> params(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<>();
        String body = new String(FleetStubServer.readBody(exchange), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        decodeForm(exchange.getRequestURI().getRawQuery(), params);

        if (contentType != null && contentType.startsWith("application/json")) {
            params.putAll((Map<String, Object>) Json.parse(body));
        } else {
            decodeForm(body, params);
        }

        return params;
    }

    private static void decodeForm(String form, Map<String, Object> params) {
        if (form == null || form.isEmpty()) {
            return;
        }

        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static String base(HttpExchange exchange) {
        return "https://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** Compares dotted versions number by number; a missing part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");

        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int diff = FleetState.parseInt(i < partsA.length ? partsA[i] : "0") - FleetState.parseInt(i < partsB.length ? partsB[i] : "0");

            if (diff != 0) {
                return diff;
            }
        }

        return 0;
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        return reply;
    }

    private static Map<String, Object> ok() {
        return status("ok");
    }

    private static void sendJson(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        FleetStubServer.send(exchange, 200, "application/json; charset=utf-8", Json.write(reply));
    }

    private static void item(StringBuilder xml, String name, String value) {
        xml.append("<item>");
        element(xml, "name", name);
        element(xml, "value", value);
        xml.append("</item>");
    }
}
