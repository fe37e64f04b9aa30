/*
 * Stand-in for the online game server, which the trainer's OnlineGameCommunicator and its subclasses
 * reach at https://quizserver.example/v1 and which can't be had. It serves the same endpoints under /v1
 * on a loopback port, keeps users, sessions, friends, invitations, quizzes, rounds and notifications in
 * memory, hands out topics and questions from a JSON file and computes the results from the rounds
 * played. The trainer is pointed at it with the system property
 * trainer.onlineGameServer, e.g. -Dtrainer.onlineGameServer=http://127.0.0.1:8770/v1.
 *
 * Start: java stubs.onlinegame.OnlineGameServer PORT TOPICS_FILE (e.g. 8770 stubs/onlinegame/topics.json)
 */
package stubs.onlinegame;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineGameServer {

    private static final String PREFIX = "/v1";
    private static final String IMAGE_PATH = "/profileImages/";

    static final int ROUNDS = 4;
    static final int QUESTIONS_PER_ROUND = 6;
    static final int TOPICS_OFFERED = 3;
    /** A session not used for this long has expired; the client renews it through /requestSession. */
    static final long SESSION_IDLE_MS = TimeUnit.MINUTES.toMillis(30);
    /** A player who does not play within this time loses the game. */
    static final long MOVE_TIME_LIMIT_MS = TimeUnit.HOURS.toMillis(48);
    static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;

    private static final Logger logger = LoggerFactory.getLogger(OnlineGameServer.class);

    // --- the topics file ---

    static final class Answer {
        public String title;
        public boolean correct;
    }

    static final class Question {
        public String id;
        public String title;
        public String body;
        public String comment;
        public List<Answer> answers = new ArrayList<>();
    }

    static final class Topic {
        public String topicId;
        public String name;
        public List<Question> questions = new ArrayList<>();
    }

    // --- the state ---

    private static final class User {
        final String id = newId();
        String email;
        String userName;
        byte[] salt;
        byte[] passwordHash;
        String mobile;
        String deviceType;
        String deviceToken;
        String profileImage;
        boolean open;
        boolean active = true;
        final Set<String> friendIds = new HashSet<>();
    }

    private static final class Session {
        final String token = newToken();
        final String userId;
        long lastUsed = System.currentTimeMillis();
        boolean closed;

        Session(String userId) {
            this.userId = userId;
        }
    }

    private enum QuizState { INVITED, ACCEPTED, REJECTED, RUNNING, FINISHED }

    private static final class QuestionResult {
        String questionId;
        boolean correct;
        String hintsUsed;
    }

    private static final class RoundScore {
        long timeTaken;
        int right;
        int wrong;
        final Map<String, QuestionResult> results = new HashMap<>();
    }

    private static final class Round {
        final int roundNo;
        final Topic topic;
        final List<Question> questions;
        final String selectorId;
        final Map<String, RoundScore> scores = new HashMap<>();

        Round(int roundNo, Topic topic, List<Question> questions, String selectorId) {
            this.roundNo = roundNo;
            this.topic = topic;
            this.questions = questions;
            this.selectorId = selectorId;
        }

        boolean isComplete() {
            return scores.size() == 2;
        }
    }

    private static final class Quiz {
        final String id = newId();
        final String inviterId;
        final String inviteeId;
        QuizState state = QuizState.INVITED;
        final List<Round> rounds = new ArrayList<>();
        String winnerId;
        long lastMove = System.currentTimeMillis();

        Quiz(String inviterId, String inviteeId) {
            this.inviterId = inviterId;
            this.inviteeId = inviteeId;
        }

        String opponentOf(String userId) {
            return inviterId.equals(userId) ? inviteeId : inviterId;
        }

        boolean hasPlayer(String userId) {
            return inviterId.equals(userId) || inviteeId.equals(userId);
        }

        Round currentRound() {
            return rounds.isEmpty() ? null : rounds.get(rounds.size() - 1);
        }

        /** The invitee starts the game and picks the topics of the odd rounds, the inviter those of the even ones. */
        String selectorOf(int roundNo) {
            return roundNo % 2 == 1 ? inviteeId : inviterId;
        }

        /** The player the running game waits for. */
        String playerToMove() {
            Round round = currentRound();
            if (round == null || round.isComplete()) {
                return selectorOf(rounds.size() + 1);
            }
            return round.scores.containsKey(round.selectorId) ? opponentOf(round.selectorId) : round.selectorId;
        }
    }

    private static final class Notification {
        final String id = newId();
        final String recipientId;
        final Quiz quiz;
        final String type;
        final String message;
        boolean read;

        Notification(String recipientId, Quiz quiz, String type, String message) {
            this.recipientId = recipientId;
            this.quiz = quiz;
            this.type = type;
            this.message = message;
        }
    }

    /** An answer with an error status and a message for the user. */
    static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    // JSON in plain ASCII, which reads the same in any charset
    private final ObjectMapper mapper = JsonMapper.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();

    private final List<Topic> topics;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Quiz> quizzes = new LinkedHashMap<>();
    private final Map<String, Notification> notifications = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    private HttpServer httpServer;
    private ScheduledExecutorService timeLimitChecker;

    public OnlineGameServer(List<Topic> topics) {
        if (topics.size() < TOPICS_OFFERED || topics.stream().anyMatch(t -> t.questions.isEmpty())) {
            throw new IllegalArgumentException("Es werden mindestens " + TOPICS_OFFERED + " Themen mit Fragen gebraucht.");
        }
        this.topics = topics;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Aufruf: java " + OnlineGameServer.class.getName() + " PORT THEMEN_DATEI");
            System.exit(2);
        }
        OnlineGameServer server = new OnlineGameServer(readTopics(Path.of(args[1])));
        int port = server.start(Integer.parseInt(args[0]));
        logger.info("Online game server stand-in at http://127.0.0.1:" + port + PREFIX);
    }

    public static List<Topic> readTopics(Path file) throws IOException {
        return Arrays.asList(new ObjectMapper().readValue(file.toFile(), Topic[].class));
    }

    /**
     * Starts serving on the loopback address; port 0 takes a free port.
     *
     * @return the port served
     */
    public synchronized int start(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext(PREFIX + "/", this::handle);
        httpServer.start();
        timeLimitChecker = Executors.newSingleThreadScheduledExecutor();
        timeLimitChecker.scheduleWithFixedDelay(this::checkTimeLimits, 1, 1, TimeUnit.MINUTES);
        return httpServer.getAddress().getPort();
    }

    public synchronized void stop() {
        timeLimitChecker.shutdownNow();
        httpServer.stop(0);
    }

    // --- HTTP ---

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            synchronized (this) {
                response = dispatch(exchange, body);
            }
        } catch (ApiException e) {
            response = error(e.status, e.getMessage());
        } catch (Exception e) {
            logger.error("Error on " + exchange.getRequestMethod() + " " + exchange.getRequestURI(), e);
            response = error(500, "Interner Fehler des Servers.");
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        } finally {
            exchange.close();
        }
    }

    private Response dispatch(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String session = exchange.getRequestHeaders().getFirst("session");

        if ("GET".equals(method) && path.startsWith(IMAGE_PATH)) {
            byte[] image = images.get(path.substring(IMAGE_PATH.length()));
            if (image == null) {
                throw new ApiException(404, "Bild nicht gefunden.");
            }
            return new Response(200, imageType(path), image);
        }

        switch (method + " " + path) {
            case "POST /requestSession":
                return plainText(requestSession(parse(body)));
            case "POST /signup":
                return json(signup(new MultipartForm(contentType, body), baseUrl(exchange)));
            case "POST /login":
                return json(login(parse(body)));
            case "POST /logout":
                logout(session, parse(body));
                return empty();
            case "POST /editUserProfile":
                return json(editProfile(session, new MultipartForm(contentType, body), baseUrl(exchange)));
            case "POST /deactivateUser":
                deactivateUsers(session, parse(body));
                return empty();
            case "POST /changeOpenList":
                changeOpen(session, parse(body));
                return empty();
            case "GET /getFriendList":
                return json(friendList(session, query.get("userId")));
            case "POST /removeFriend":
                removeFriend(session, parse(body));
                return empty();
            case "POST /inviteUserForQuiz":
                invite(session, parse(body));
                return empty();
            case "POST /acceptQuizInvitation":
                acceptOrReject(session, parse(body));
                return empty();
            case "POST /startQuiz":
                startQuiz(session, parse(body));
                return empty();
            case "GET /getQuizTopics":
                return json(offeredTopics(session));
            case "POST /getQuizTopicQuestions":
                return json(selectTopic(session, parse(body)));
            case "GET /getQuizQuestions":
                return json(roundQuestions(session, query.get("userId"), query.get("quizId")));
            case "POST /submitQuizRoundScore":
                submitRoundScore(session, parse(body));
                return empty();
            case "GET /getQuizThreadDetail":
                return json(results(session, query.get("userId"), query.get("quizId")));
            case "GET /getUnreadNotifications":
                return json(unreadNotifications(session, query.get("userId")));
            case "GET /unreadNotificationsList":
                return json(unreadNotificationCounts(session, query.get("userId")));
            case "POST /updateQuizNotificationStatus":
                updateNotificationStatus(session, parse(body));
                return empty();
            default:
                throw new ApiException(404, "Unbekannte Anfrage: " + method + " " + path);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private JsonNode parse(byte[] body) throws ApiException {
        try {
            return mapper.readTree(body);
        } catch (IOException e) {
            throw new ApiException(400, "Ungültiger JSON-Inhalt.");
        }
    }

    private Response json(JsonNode node) throws IOException {
        return new Response(200, "application/json; charset=UTF-8", mapper.writeValueAsBytes(node));
    }

    private static Response plainText(String text) {
        return new Response(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Response empty() {
        return new Response(200, "text/plain; charset=UTF-8", new byte[0]);
    }

    private Response error(int status, String message) {
        ObjectNode error = mapper.createObjectNode().put("message", message);
        try {
            return new Response(status, "application/json; charset=UTF-8", mapper.writeValueAsBytes(error));
        } catch (IOException e) {
            return new Response(status, "text/plain; charset=UTF-8", new byte[0]);
        }
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + PREFIX;
    }

    private static String imageType(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String required(JsonNode node, String field) throws ApiException {
        String value = text(node, field);
        if (value == null || value.isBlank()) {
            throw new ApiException(400, "Angabe fehlt: " + field);
        }
        return value;
    }

    // --- sessions and users ---

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String newToken() {
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setPassword(User user, String password) {
        user.salt = new byte[16];
        RANDOM.nextBytes(user.salt);
        user.passwordHash = hash(user.salt, password);
    }

    /** The user of a live session; 412 tells the client to renew its session. */
    private User sessionUser(String token) throws ApiException {
        Session session = token == null ? null : sessions.get(token);
        long now = System.currentTimeMillis();
        if (session == null || session.closed || now - session.lastUsed > SESSION_IDLE_MS) {
            throw new ApiException(412, "Die Sitzung ist abgelaufen.");
        }
        session.lastUsed = now;
        return users.get(session.userId);
    }

    /** The session's user, who must be the user the request names. */
    private User self(String token, String userId) throws ApiException {
        User user = sessionUser(token);
        if (!user.id.equals(userId)) {
            throw new ApiException(403, "Keine Berechtigung für diesen Benutzer.");
        }
        return user;
    }

    private User activeUser(String id) throws ApiException {
        User user = id == null ? null : users.get(id);
        if (user == null || !user.active) {
            throw new ApiException(404, "Spieler nicht gefunden.");
        }
        return user;
    }

    private User findActiveUser(String field, String value, User except) {
        for (User user : users.values()) {
            String userValue = "email".equals(field) ? user.email : user.userName;
            if (user.active && user != except && userValue != null && userValue.equalsIgnoreCase(value.trim())) {
                return user;
            }
        }
        return null;
    }

    private String requestSession(JsonNode data) throws ApiException {
        String email = text(data, "email");
        String oldToken = text(data, "session");
        Session old = oldToken == null ? null : sessions.get(oldToken);
        User user = old == null ? null : users.get(old.userId);
        if (old == null || user == null || !user.active || email == null || !email.equalsIgnoreCase(user.email)) {
            throw new ApiException(403, "Die Sitzung kann nicht erneuert werden. Bitte melden Sie sich neu an.");
        }
        sessions.remove(old.token);
        Session session = new Session(user.id);
        sessions.put(session.token, session);
        return session.token;
    }

    private ObjectNode signup(MultipartForm form, String baseUrl) throws ApiException {
        String email = form.fields.get("email");
        String userName = form.fields.get("userName");
        String password = form.fields.get("password");
        if (email == null || email.isBlank() || userName == null || userName.isBlank() || password == null || password.isEmpty()) {
            throw new ApiException(400, "Bitte geben Sie E-Mail-Adresse und Benutzernamen an.");
        }
        User user = new User();
        setProfile(user, form, baseUrl);
        setPassword(user, password);
        users.put(user.id, user);
        logger.info("Signed up: " + user.userName);
        return selfJson(user);
    }

    private ObjectNode editProfile(String token, MultipartForm form, String baseUrl) throws ApiException {
        User user = sessionUser(token);
        String id = form.fields.get("id");
        if (id != null && !id.equals(user.id)) {
            throw new ApiException(403, "Keine Berechtigung für diesen Benutzer.");
        }
        setProfile(user, form, baseUrl);
        String password = form.fields.get("password");
        if (password != null && !password.isEmpty()) {
            setPassword(user, password);
        }
        return selfJson(user);
    }

    /** Takes the given profile fields (absent ones stay as they are) and the picture, if one is sent. */
    private void setProfile(User user, MultipartForm form, String baseUrl) throws ApiException {
        String email = form.fields.get("email");
        String userName = form.fields.get("userName");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+")) {
                throw new ApiException(400, "Ungültige E-Mail-Adresse.");
            }
            if (findActiveUser("email", email, user) != null) {
                throw new ApiException(409, "Diese E-Mail-Adresse ist bereits registriert.");
            }
        }
        if (userName != null) {
            if (userName.isBlank()) {
                throw new ApiException(400, "Bitte geben Sie einen Benutzernamen an.");
            }
            if (findActiveUser("userName", userName, user) != null) {
                throw new ApiException(409, "Dieser Benutzername ist bereits vergeben.");
            }
        }
        MultipartForm.FilePart image = form.files.get("profileImage");
        if (image != null && image.content.length > MAX_IMAGE_BYTES) {
            throw new ApiException(413, "Die Bilddatei ist zu groß.");
        }
        if (email != null) {
            user.email = email.trim();
        }
        if (userName != null) {
            user.userName = userName.trim();
        }
        if (form.fields.containsKey("mobile")) {
            user.mobile = form.fields.get("mobile");
        }
        if (form.fields.containsKey("deviceType")) {
            user.deviceType = form.fields.get("deviceType");
        }
        if (form.fields.containsKey("deviceToken")) {
            user.deviceToken = form.fields.get("deviceToken");
        }
        if (image != null) {
            String fileName = image.fileName == null ? "" : image.fileName;
            int dot = fileName.lastIndexOf('.');
            String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            String key = newId() + (extension.matches("[a-z0-9]{1,5}") ? "." + extension : "");
            images.put(key, image.content);
            user.profileImage = baseUrl + IMAGE_PATH + key;
        }
    }

    private ObjectNode login(JsonNode data) throws ApiException {
        String email = text(data, "email");
        String password = text(data, "password");
        User user = email == null ? null : findActiveUser("email", email, null);
        if (user == null || password == null || !MessageDigest.isEqual(user.passwordHash, hash(user.salt, password))) {
            throw new ApiException(401, "E-Mail-Adresse oder Passwort ist falsch.");
        }
        Session session = new Session(user.id);
        sessions.put(session.token, session);
        ObjectNode response = mapper.createObjectNode();
        response.set("userShell", selfJson(user));
        response.put("session", session.token);
        return response;
    }

    private void logout(String token, JsonNode data) throws ApiException {
        self(token, text(data, "userId"));
        sessions.get(token).closed = true;
    }

    private void deactivateUsers(String token, JsonNode data) throws ApiException {
        User user = sessionUser(token);
        JsonNode userIds = data.path("userIds");
        for (JsonNode userId : userIds) {
            if (!user.id.equals(userId.asText())) {
                throw new ApiException(403, "Keine Berechtigung für diesen Benutzer.");
            }
        }
        if (userIds.size() == 0) {
            return;
        }
        user.active = false;
        user.open = false;
        for (String friendId : user.friendIds) {
            users.get(friendId).friendIds.remove(user.id);
        }
        user.friendIds.clear();
        sessions.values().removeIf(session -> session.userId.equals(user.id));
        logger.info("Deactivated: " + user.userName);
    }

    private void changeOpen(String token, JsonNode data) throws ApiException {
        self(token, text(data, "userId")).open = data.path("open").asBoolean();
    }

    private ObjectNode friendList(String token, String userId) throws ApiException {
        User user = self(token, userId);
        ObjectNode list = mapper.createObjectNode();
        ArrayNode normal = list.putArray("normal");
        ArrayNode open = list.putArray("open");
        for (User other : users.values()) {
            if (other.active && other != user) {
                if (user.friendIds.contains(other.id)) {
                    normal.add(userJson(other));
                }
                if (other.open) {
                    open.add(userJson(other));
                }
            }
        }
        return list;
    }

    private void removeFriend(String token, JsonNode data) throws ApiException {
        User user = self(token, text(data, "userId"));
        String friendId = text(data, "friendId");
        user.friendIds.remove(friendId);
        if (friendId != null && users.containsKey(friendId)) {
            users.get(friendId).friendIds.remove(user.id);
        }
    }

    private ObjectNode selfJson(User user) {
        ObjectNode json = userJson(user);
        json.put("email", user.email);
        json.put("mobile", user.mobile);
        json.put("activated", user.active);
        json.put("deviceType", user.deviceType);
        json.put("deviceToken", user.deviceToken);
        return json;
    }

    /** What other players see of a user. */
    private ObjectNode userJson(User user) {
        ObjectNode json = mapper.createObjectNode();
        json.put("id", user.id);
        json.put("userName", user.userName);
        json.put("profileImage", user.profileImage);
        json.put("open", user.open);
        return json;
    }

    // --- the game ---

    private Quiz participatedQuiz(User user, String quizId) throws ApiException {
        Quiz quiz = quizId == null ? null : quizzes.get(quizId);
        if (quiz == null || !quiz.hasPlayer(user.id)) {
            throw new ApiException(404, "Spiel nicht gefunden.");
        }
        return quiz;
    }

    private Quiz runningQuiz(User user, String quizId) throws ApiException {
        Quiz quiz = participatedQuiz(user, quizId);
        if (quiz.state != QuizState.RUNNING) {
            throw new ApiException(409, "Das Spiel läuft nicht.");
        }
        return quiz;
    }

    private void invite(String token, JsonNode data) throws ApiException {
        User user = self(token, text(data, "userId"));
        User opponent = activeUser(text(data, "friendId"));
        if (opponent == user) {
            throw new ApiException(400, "Sie können sich nicht selbst einladen.");
        }
        if (!opponent.open) {
            throw new ApiException(409, opponent.userName + " nimmt gerade keine Einladungen an.");
        }
        Quiz quiz = new Quiz(user.id, opponent.id);
        quizzes.put(quiz.id, quiz);
        addNotification(user, quiz, "QUIZ_INVITATION_SENT", "Sie haben %s zu einem Spiel eingeladen.");
        addNotification(opponent, quiz, "QUIZ_INVITATION", "%s hat Sie zu einem Spiel eingeladen.");
    }

    private void acceptOrReject(String token, JsonNode data) throws ApiException {
        User user = self(token, text(data, "userId"));
        Notification notification = notifications.get(required(data, "notificationId"));
        if (notification == null || !notification.recipientId.equals(user.id)) {
            throw new ApiException(404, "Einladung nicht gefunden.");
        }
        Quiz quiz = notification.quiz;
        if (!quiz.inviteeId.equals(user.id) || quiz.state != QuizState.INVITED) {
            throw new ApiException(409, "Die Einladung ist nicht mehr offen.");
        }
        User inviter = users.get(quiz.inviterId);
        String action = text(data, "action");
        if ("accept".equals(action)) {
            quiz.state = QuizState.ACCEPTED;
            quiz.lastMove = System.currentTimeMillis();
            user.friendIds.add(inviter.id);
            inviter.friendIds.add(user.id);
            addNotification(user, quiz, "QUIZ_ACCEPTED", "Sie haben die Einladung von %s angenommen.");
            addNotification(inviter, quiz, "QUIZ_CHALLENGE_PENDING", "%s hat Ihre Einladung angenommen.");
        } else if ("reject".equals(action)) {
            // the invitee's client drops the quiz by itself
            quiz.state = QuizState.REJECTED;
            addNotification(inviter, quiz, "QUIZ_REJECTED", "%s hat Ihre Einladung abgelehnt.");
        } else {
            throw new ApiException(400, "Unbekannte Aktion: " + action);
        }
    }

    private void startQuiz(String token, JsonNode data) throws ApiException {
        User user = self(token, text(data, "userId"));
        Quiz quiz = participatedQuiz(user, text(data, "quizChallengeId"));
        if (!quiz.inviteeId.equals(user.id) || quiz.state != QuizState.ACCEPTED) {
            throw new ApiException(409, "Das Spiel kann nicht gestartet werden.");
        }
        quiz.state = QuizState.RUNNING;
        quiz.lastMove = System.currentTimeMillis();
        addNotification(user, quiz, "SELECT_TOPIC", "Wählen Sie ein Thema für Runde 1!");
        addNotification(users.get(quiz.inviterId), quiz, "QUIZ_CHALLENGE_STARTED", "%s hat das Spiel gestartet.");
    }

    /** Some topics at random, to choose the next round's topic from. */
    private ArrayNode offeredTopics(String token) throws ApiException {
        sessionUser(token);
        List<Topic> shuffled = new ArrayList<>(topics);
        Collections.shuffle(shuffled, RANDOM);
        ArrayNode list = mapper.createArrayNode();
        for (Topic topic : shuffled.subList(0, TOPICS_OFFERED)) {
            list.addObject()
                    .put("topicId", topic.topicId)
                    .put("name", topic.name)
                    .put("questionCount", Math.min(QUESTIONS_PER_ROUND, topic.questions.size()));
        }
        return list;
    }

    /**
     * Starts the next round with the chosen topic and hands out its questions. A round already
     * started keeps its topic and questions.
     */
    private ObjectNode selectTopic(String token, JsonNode data) throws ApiException {
        User user = self(token, text(data, "userId"));
        Quiz quiz = runningQuiz(user, text(data, "quizChallengeId"));
        Round round = quiz.currentRound();
        if (round == null || round.isComplete()) {
            if (!quiz.selectorOf(quiz.rounds.size() + 1).equals(user.id)) {
                throw new ApiException(409, "Sie sind nicht an der Reihe, ein Thema zu wählen.");
            }
            String topicId = required(data, "topicId");
            Topic topic = topics.stream().filter(t -> topicId.equals(t.topicId)).findFirst()
                    .orElseThrow(() -> new ApiException(404, "Unbekanntes Thema."));
            List<Question> questions = new ArrayList<>(topic.questions);
            Collections.shuffle(questions, RANDOM);
            round = new Round(quiz.rounds.size() + 1, topic,
                    new ArrayList<>(questions.subList(0, Math.min(QUESTIONS_PER_ROUND, questions.size()))), user.id);
            quiz.rounds.add(round);
            quiz.lastMove = System.currentTimeMillis();
            addNotification(user, quiz, "QUIZ_CHALLENGE_ROUND_PLAYING", "Runde " + round.roundNo + ": Sie sind an der Reihe.");
        }
        return roundQuestions(user, quiz);
    }

    private ObjectNode roundQuestions(String token, String userId, String quizId) throws ApiException {
        User user = self(token, userId);
        return roundQuestions(user, runningQuiz(user, quizId));
    }

    private ObjectNode roundQuestions(User user, Quiz quiz) throws ApiException {
        Round round = quiz.currentRound();
        if (round == null || round.scores.containsKey(user.id)) {
            throw new ApiException(409, "Keine offene Runde für Sie.");
        }
        ObjectNode json = mapper.createObjectNode()
                .put("topicId", round.topic.topicId)
                .put("name", round.topic.name)
                .put("roundNo", round.roundNo)
                .put("questionCount", round.questions.size());
        ArrayNode questions = json.putArray("questions");
        int index = 0;
        for (Question question : round.questions) {
            ObjectNode questionJson = questions.addObject()
                    .put("id", question.id)
                    .put("index", index++)
                    .put("mc", true)
                    .put("title", question.title)
                    .put("body", question.body)
                    .put("comment", question.comment);
            ArrayNode answers = questionJson.putArray("answers");
            for (Answer answer : question.answers) {
                answers.addObject().put("title", answer.title).put("correct", answer.correct);
            }
            questionJson.putArray("hints");
        }
        return json;
    }

    private void submitRoundScore(String token, JsonNode data) throws ApiException {
        User user = self(token, text(data, "userId"));
        Quiz quiz = runningQuiz(user, text(data, "quizChallengeId"));
        Round round = quiz.currentRound();
        if (round == null || round.roundNo != data.path("roundNo").asInt() || round.scores.containsKey(user.id)) {
            throw new ApiException(409, "Diese Runde kann nicht abgeschlossen werden.");
        }
        RoundScore score = new RoundScore();
        score.timeTaken = parseLong(text(data, "timeTaken"));
        for (JsonNode resultJson : data.path("questionModel")) {
            String questionId = text(resultJson, "questionId");
            if (round.questions.stream().anyMatch(q -> q.id.equals(questionId))) {
                QuestionResult result = new QuestionResult();
                result.questionId = questionId;
                result.correct = resultJson.path("correct").asBoolean();
                result.hintsUsed = text(resultJson, "hintsUsed");
                score.results.put(questionId, result);
            }
        }
        // questions left unanswered count as wrong
        score.right = (int) score.results.values().stream().filter(r -> r.correct).count();
        score.wrong = round.questions.size() - score.right;
        round.scores.put(user.id, score);
        quiz.lastMove = System.currentTimeMillis();

        User opponent = users.get(quiz.opponentOf(user.id));
        if (!round.isComplete()) {
            addNotification(user, quiz, "QUIZ_CHALLENGE_ROUND_WAITING", "Runde " + round.roundNo + ": %s ist an der Reihe.");
            addNotification(opponent, quiz, "QUIZ_CHALLENGE_ROUND_PLAYING", "Runde " + round.roundNo + ": Sie sind an der Reihe.");
        } else if (quiz.rounds.size() < ROUNDS) {
            User selector = users.get(quiz.selectorOf(round.roundNo + 1));
            addNotification(selector, quiz, "SELECT_TOPIC", "Wählen Sie ein Thema für Runde " + (round.roundNo + 1) + "!");
            addNotification(users.get(quiz.opponentOf(selector.id)), quiz, "QUIZ_CHALLENGE_ROUND_WAITING", "Runde " + (round.roundNo + 1) + ": %s ist an der Reihe.");
        } else {
            int right = 0;
            int opponentRight = 0;
            for (Round played : quiz.rounds) {
                right += played.scores.get(user.id).right;
                opponentRight += played.scores.get(opponent.id).right;
            }
            finish(quiz, right == opponentRight ? null : (right > opponentRight ? user : opponent), "");
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Ends the game with the given winner, or drawn for none, and tells both players. */
    private void finish(Quiz quiz, User winner, String reason) {
        quiz.state = QuizState.FINISHED;
        quiz.winnerId = winner == null ? null : winner.id;
        User inviter = users.get(quiz.inviterId);
        User invitee = users.get(quiz.inviteeId);
        if (winner == null) {
            addNotification(inviter, quiz, "QUIZ_CHALLENGE_DRAW", "Unentschieden gegen %s." + reason);
            addNotification(invitee, quiz, "QUIZ_CHALLENGE_DRAW", "Unentschieden gegen %s." + reason);
        } else {
            User loser = winner == inviter ? invitee : inviter;
            addNotification(winner, quiz, "QUIZ_CHALLENGE_WON", "Sie haben gegen %s gewonnen." + reason);
            addNotification(loser, quiz, "QUIZ_CHALLENGE_LOSE", "Sie haben gegen %s verloren." + reason);
        }
    }

    /** A player who lets the time limit pass without playing loses. */
    private synchronized void checkTimeLimits() {
        long now = System.currentTimeMillis();
        for (Quiz quiz : quizzes.values()) {
            if (quiz.state == QuizState.RUNNING && now - quiz.lastMove > MOVE_TIME_LIMIT_MS) {
                User late = users.get(quiz.playerToMove());
                finish(quiz, users.get(quiz.opponentOf(late.id)), " (" + late.userName + " hat nicht rechtzeitig gespielt.)");
            }
        }
    }

    private ObjectNode results(String token, String userId, String quizId) throws ApiException {
        User user = self(token, userId);
        Quiz quiz = participatedQuiz(user, quizId);
        ObjectNode json = mapper.createObjectNode();
        json.put("winnerId", quiz.winnerId);
        json.put("winnerName", quiz.winnerId == null ? null : users.get(quiz.winnerId).userName);
        ArrayNode rounds = json.putArray("rounds");
        for (Round round : quiz.rounds) {
            String roundWinner = null;
            if (round.isComplete()) {
                int inviterRight = round.scores.get(quiz.inviterId).right;
                int inviteeRight = round.scores.get(quiz.inviteeId).right;
                roundWinner = inviterRight == inviteeRight ? null : (inviterRight > inviteeRight ? quiz.inviterId : quiz.inviteeId);
            }
            ObjectNode roundJson = rounds.addObject()
                    .put("roundNo", String.valueOf(round.roundNo))
                    .put("topicName", round.topic.name)
                    .put("winnerId", roundWinner);
            ArrayNode players = roundJson.putArray("players");
            for (String playerId : List.of(quiz.inviterId, quiz.inviteeId)) {
                User player = users.get(playerId);
                RoundScore score = round.scores.get(playerId);
                ObjectNode playerJson = players.addObject()
                        .put("userId", player.id)
                        .put("userName", player.userName)
                        .put("userStatus", score == null ? "ROUND_PLAYING" : "FINISHED")
                        .put("profileImage", player.profileImage)
                        .put("quizChallengeId", quiz.id)
                        .put("roundNo", String.valueOf(round.roundNo))
                        .put("winnerFlg", playerId.equals(roundWinner))
                        .put("timeTaken", score == null ? "0" : String.valueOf(score.timeTaken))
                        .put("rightQuestions", score == null ? "0" : String.valueOf(score.right))
                        .put("wrongQuestions", score == null ? "0" : String.valueOf(score.wrong));
                ArrayNode questions = playerJson.putArray("questions");
                if (score != null) {
                    for (int i = 0; i < round.questions.size(); i++) {
                        QuestionResult result = score.results.get(round.questions.get(i).id);
                        questions.addObject()
                                .put("questionId", round.questions.get(i).id)
                                .put("qIndex", i)
                                .put("correct", result != null && result.correct)
                                .put("hintsUsed", result == null ? null : result.hintsUsed);
                    }
                }
            }
        }
        return json;
    }

    // --- notifications ---

    /** Leaves a notification about the quiz for the user; "%s" in the message stands for the opponent's name. */
    private void addNotification(User recipient, Quiz quiz, String type, String message) {
        User opponent = users.get(quiz.opponentOf(recipient.id));
        Notification notification = new Notification(recipient.id, quiz, type,
                message.replace("%s", opponent.userName));
        notifications.put(notification.id, notification);
    }

    /** Unread notifications in the order they were made: those of running games, and those of ended ones. */
    private ObjectNode unreadNotifications(String token, String userId) throws ApiException {
        User user = self(token, userId);
        ObjectNode json = mapper.createObjectNode();
        ArrayNode current = json.putArray("current");
        ArrayNode recent = json.putArray("recent");
        for (Notification notification : notifications.values()) {
            if (notification.recipientId.equals(user.id) && !notification.read) {
                boolean ended = notification.quiz.state == QuizState.FINISHED || notification.quiz.state == QuizState.REJECTED;
                User opponent = users.get(notification.quiz.opponentOf(user.id));
                (ended ? recent : current).addObject()
                        .put("notificationId", notification.id)
                        .put("type", notification.type)
                        .put("message", notification.message)
                        .put("quizChallengeId", notification.quiz.id)
                        .put("senderId", opponent.id)
                        .put("userName", opponent.userName)
                        .put("profileImage", opponent.profileImage);
            }
        }
        return json;
    }

    private ObjectNode unreadNotificationCounts(String token, String userId) throws ApiException {
        User user = self(token, userId);
        long unread = notifications.values().stream().filter(n -> n.recipientId.equals(user.id) && !n.read).count();
        return mapper.createObjectNode().put("challenge_notifications", 0).put("quiz_notifications", unread);
    }

    private void updateNotificationStatus(String token, JsonNode data) throws ApiException {
        User user = self(token, text(data, "userId"));
        Notification notification = notifications.get(required(data, "notificationId"));
        if (notification == null || !notification.recipientId.equals(user.id)) {
            throw new ApiException(404, "Benachrichtigung nicht gefunden.");
        }
        notification.read = data.path("read").asInt() != 0;
    }

}
