// Plain stand-in for the game's HTTP game server: a small JDK HttpServer that keeps all its state in
// memory and answers the JSON that the app's tasks parse. Its data files (stamp catalog, store
// products, settings) sit beside it in stubs/resources/gameserver/. A new user starts with the banana
// count of the system property stst.server.bananas (default 10).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
	/** Rows per games-list section unless all_say / all_waiting asks for all. */
	private static final int LIST_LIMIT = 5;
	/** Finished games per page. */
	private static final int PAGE_SIZE = 10;
	/** The incentivized ad-free item (StoreActivity.AD_FREE_ITEM_ID), which the stand-in never grants. */
	private static final int INCENTIVIZED_AD_FREE_ID = 31416;

	static class User {
		int id, bananas;
		String token, fbUid, gplusUid, name;
		boolean adFree, showsPhoto = true;
		Set<String> gcmIds = new HashSet<String>();
		/** Games the partner finished, reported once by the next games list. */
		List<Integer> solved = new ArrayList<Integer>();
	}

	static class Guess {
		int id, round, userId;
		String word;
		long time;
		JSONArray stamps = new JSONArray();
	}

	static class Game {
		int id, next;
		long seq;
		User a, b;
		boolean random;
		String type = "NORMAL", status = "IN_PLAY";
		List<Guess> guesses = new ArrayList<Guess>();
		/** This round's words by user id: {guess, backup guess or null}. */
		Map<Integer, String[]> pending = new HashMap<Integer, String[]>();
		Set<Integer> nudged = new HashSet<Integer>(), finishAsked = new HashSet<Integer>();
		Map<Integer, Integer> unread = new HashMap<Integer, Integer>();
		JSONArray chats = new JSONArray();

		User other(User u) {
			return u == a ? b : a;
		}

		int complete() {
			return guesses.size() / 2;
		}
	}

	static class Invite {
		User from;
		String fbUid, gplusUid;
	}

	static class Err extends Exception {
		final int code;

		Err(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	/** The user whose login last sent each AdColony device id (user[adcolony_uid]). */
	private final Map<String, User> adcolonyUids = new HashMap<String, User>();
	private final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
	private final List<User> randomQueue = new ArrayList<User>();
	private final List<Invite> invites = new ArrayList<Invite>();
	private final Set<String> orders = new HashSet<String>();
	private int userCount, gameCount, guessCount;
	private long clock;

	private final JSONObject stamps, settings;
	private final JSONArray products;
	private HttpServer server;
	private ExecutorService executor;

	private GameServer() throws Exception {
		stamps = new JSONObject(read("stamps.json"));
		products = new JSONArray(read("products.json"));
		settings = new JSONObject(read("settings.json"));
	}

	/** Starts a server on 127.0.0.1 (loopback); port 0 takes any free port. */
	public static GameServer start(int port) {
		try {
			GameServer s = new GameServer();
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "gameserver");
				t.setDaemon(true);
				return t;
			});
			s.server.setExecutor(s.executor);
			s.server.createContext("/", s::handle);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/** The push registration ids the server holds for a user, for the host's checks. */
	public synchronized Set<String> gcmIds(int userId) {
		return new HashSet<String>(users.get(userId).gcmIds);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/stamp_icons/")) {
				body = icon(Integer.parseInt(path.replaceAll("\\D", "")));
				type = "image/png";
			} else {
				Map<String, String> p = new HashMap<String, String>();
				decode(ex.getRequestURI().getRawQuery(), p);
				decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
				synchronized (this) {
					body = route(ex.getRequestMethod(), path, p).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Err e) {
			code = e.code;
			body = error(e.getMessage());
		} catch (Exception e) {
			code = 500;
			body = error(String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Object route(String method, String path, Map<String, String> p) throws Exception {
		// e.g. "POST /games/7/guesses/12/stamps.json" becomes "POST /games/:id/guesses/:id/stamps.json"
		String r = method + " " + path.replaceAll("/\\d+", "/:id");
		List<Integer> ids = new ArrayList<Integer>();
		for (Matcher m = Pattern.compile("/(\\d+)").matcher(path); m.find();) {
			ids.add(Integer.parseInt(m.group(1)));
		}
		switch (r) {
		case "GET /available_stamps.json":
			return stampCatalog();
		case "GET /inapp_products.json":
			return products;
		case "POST /users.json":
			return login(p);
		case "GET /adcolony_rewards.json":
			return adcolonyReward(p);
		}
		User me = tokens.get(p.get("auth_token"));
		if (me == null) {
			throw new Err(401, "Please sign in again.");
		}
		switch (r) {
		case "GET /users.json":
			return gplusFriends(me, p);
		case "PUT /users/:id.json":
			return updateUser(me, ids.get(0), p);
		case "GET /invited_games.json":
			return invitedGames(me);
		case "GET /games.json":
			return "true".equals(p.get("finished_only")) ? finishedGames(me, p) : currentGames(me, p);
		case "POST /games.json":
			return createGame(me, p);
		case "POST /inapp_purchases.json":
			return purchase(me, p);
		}
		if (ids.isEmpty()) {
			throw new Err(404, "Not found");
		}
		Game g = game(me, ids.get(0));
		switch (r) {
		case "GET /games/:id.json":
			return gameJson(g, me);
		case "PUT /games/:id.json":
			if ("true".equals(p.get("nudge"))) {
				if (nudgeAllowed(g, me)) {
					g.nudged.add(me.id);
				}
				return gamesList(me, p);
			}
			if ("true".equals(p.get("chat_messages_seen"))) {
				g.unread.put(me.id, 0);
			}
			return gameJson(g, me);
		case "DELETE /games/:id.json":
			g.status = "ENDED";
			g.a.solved.remove((Integer) g.id);
			g.b.solved.remove((Integer) g.id);
			return new JSONObject().put("id", g.id).put("status", g.status);
		case "POST /games/:id/guesses.json":
			return guess(g, me, p);
		case "POST /games/:id/chat_messages.json":
			return chat(g, me, p);
		case "POST /games/:id/guesses/:id/stamps.json":
			return stamp(g, me, ids.get(1), p);
		case "POST /games/:id/manual_finish.json":
			return manualFinish(g, me);
		}
		throw new Err(404, "Not found");
	}

	// ---- users

	private JSONObject login(Map<String, String> p) throws Exception {
		String fb = blank(p.get("user[fb_uid]")), gp = blank(p.get("user[gplus_uid]"));
		if (fb == null && gp == null) {
			throw new Err(401, "Could not sign in: no Facebook or Google+ id given.");
		}
		User u = findUser(fb, gp);
		if (u == null) {
			u = new User();
			u.id = ++userCount;
			u.token = UUID.randomUUID().toString().replace("-", "");
			u.fbUid = fb;
			u.gplusUid = gp;
			u.bananas = Integer.getInteger("stst.server.bananas", 10);
			users.put(u.id, u);
			tokens.put(u.token, u);
			// Invites naming this new user start their games now.
			for (Iterator<Invite> it = invites.iterator(); it.hasNext();) {
				Invite i = it.next();
				if (fb != null && fb.equals(i.fbUid) || gp != null && gp.equals(i.gplusUid)) {
					newGame(i.from, u, false);
					it.remove();
				}
			}
		}
		String name = blank(p.get("user[name]"));
		if (name == null) {
			name = blank((nonNull(p.get("user[first_name]")) + " " + nonNull(p.get("user[last_name]"))));
		}
		if (name != null) {
			u.name = name;
		}
		if (blank(p.get("gcm_registration_id")) != null) {
			u.gcmIds.add(p.get("gcm_registration_id"));
		}
		if (blank(p.get("user[adcolony_uid]")) != null) {
			adcolonyUids.put(p.get("user[adcolony_uid]"), u);
		}
		return userJson(u);
	}

	private JSONObject userJson(User u) throws Exception {
		return new JSONObject().put("authentication_token", u.token).put("id", u.id).put("bananas", u.bananas)
				.put("is_ad_free", u.adFree).put("shows_photo_to_random", u.showsPhoto);
	}

	private JSONObject updateUser(User me, int id, Map<String, String> p) throws Exception {
		if (id != me.id) {
			throw new Err(403, "Not your account");
		}
		String shows = p.get("user[shows_photo_to_random]");
		if (shows != null) {
			me.showsPhoto = shows.equals("1") || shows.equals("true");
		}
		if (blank(p.get("add_gcm_registration_id")) != null) {
			me.gcmIds.add(p.get("add_gcm_registration_id"));
		}
		if (p.get("remove_gcm_registration_id") != null) {
			me.gcmIds.remove(p.get("remove_gcm_registration_id"));
		}
		return userJson(me);
	}

	private User findUser(String fb, String gp) {
		for (User u : users.values()) {
			if (fb != null && fb.equals(u.fbUid) || gp != null && gp.equals(u.gplusUid)) {
				return u;
			}
		}
		return null;
	}

	private JSONArray gplusFriends(User me, Map<String, String> p) throws Exception {
		JSONArray out = new JSONArray();
		for (String uid : nonNull(p.get("gplus_uids")).split(",")) {
			User u = findUser(null, blank(uid));
			if (u != null && u != me) {
				out.put(new JSONObject().put("gplus_uid", u.gplusUid).put("id", u.id));
			}
		}
		return out;
	}

	private JSONObject otherUser(User u) throws Exception {
		return new JSONObject().put("id", u.id).put("display_name", u.name != null ? u.name : "Player " + u.id)
				.put("fb_uid", nul(u.fbUid)).put("gplus_uid", nul(u.gplusUid))
				.put("shows_photo_to_random", u.showsPhoto);
	}

	// ---- games lists

	private JSONObject currentGames(User me, Map<String, String> p) throws Exception {
		// Stand-in invite codes are the inviting user's id; each starts a game with that user.
		for (String code : nonNull(p.get("invite_codes")).split(",")) {
			User from = users.get(toInt(code));
			if (from != null && from != me) {
				newGame(from, me, false);
			}
		}
		return gamesList(me, p);
	}

	private JSONObject gamesList(User me, Map<String, String> p) throws Exception {
		JSONArray say = new JSONArray(), waiting = new JSONArray();
		int says = 0, waits = 0;
		for (Game g : newest(me, "IN_PLAY")) {
			if (!g.pending.containsKey(me.id)) {
				if (says++ < LIST_LIMIT || "1".equals(p.get("all_say"))) {
					say.put(new JSONObject().put("say_game", listEntry(g, me).put("nudge_allowed", nudgeAllowed(g, me))));
				}
			} else if (waits++ < LIST_LIMIT || "1".equals(p.get("all_waiting"))) {
				waiting.put(new JSONObject().put("waiting_game", listEntry(g, me).put("nudge_allowed", nudgeAllowed(g, me))));
			}
		}
		JSONObject json = new JSONObject().put("bananas", me.bananas).put("say_games", say).put("waiting_games", waiting)
				.put("say_games_count", says).put("waiting_games_count", waits);
		if (!me.solved.isEmpty()) {
			JSONArray solved = new JSONArray();
			for (int id : me.solved) {
				solved.put(new JSONObject().put("solved_game", new JSONObject().put("id", id)));
			}
			me.solved.clear();
			json.put("solved_games", solved);
		}
		if (settings.optString("celebrity_game_label", "").length() > 0) {
			json.put("celebrity_game_label", settings.getString("celebrity_game_label"));
		}
		return json;
	}

	private JSONObject finishedGames(User me, Map<String, String> p) throws Exception {
		List<Game> list = newest(me, "FINISHED");
		JSONArray page = new JSONArray();
		SimpleDateFormat time = utc("yyyy-MM-dd'T'HH:mm:ss'Z'");
		for (int i = Math.max(0, toInt(p.get("offset"))); i < list.size() && page.length() < PAGE_SIZE; i++) {
			Game g = list.get(i);
			long last = 0;
			for (Guess x : g.guesses) {
				last = Math.max(last, x.time);
			}
			page.put(new JSONObject().put("finished_game", listEntry(g, me).put("last_guess_time", time.format(new Date(last)))));
		}
		return new JSONObject().put("finished_games", page);
	}

	/** The user's games of one status, the most recently played first. */
	private List<Game> newest(User me, String status) {
		List<Game> list = new ArrayList<Game>();
		for (Game g : games.values()) {
			if ((g.a == me || g.b == me) && g.status.equals(status)) {
				list.add(g);
			}
		}
		list.sort((x, y) -> Long.compare(y.seq, x.seq));
		return list;
	}

	private JSONObject listEntry(Game g, User me) throws Exception {
		JSONObject last = new JSONObject();
		for (Guess x : g.guesses) {
			if (x.round == g.complete()) {
				last.put(x.userId == me.id ? "you" : "partner", x.word);
			}
		}
		return new JSONObject().put("id", g.id).put("complete_rounds", g.complete()).put("other_user", otherUser(g.other(me)))
				.put("last_round_guesses", last).put("is_random_partner", g.random);
	}

	private boolean nudgeAllowed(Game g, User me) {
		return g.status.equals("IN_PLAY") && g.pending.containsKey(me.id) && !g.pending.containsKey(g.other(me).id)
				&& !g.nudged.contains(me.id);
	}

	private JSONArray invitedGames(User me) throws Exception {
		JSONArray out = new JSONArray();
		for (Invite i : invites) {
			if (i.from == me) {
				out.put(new JSONObject().put("invited_game", new JSONObject().put("invited_fb_uid", nul(i.fbUid))
						.put("invited_gplus_uid", nul(i.gplusUid))));
			}
		}
		return out;
	}

	// ---- one game

	private JSONObject createGame(User me, Map<String, String> p) throws Exception {
		if ("invite".equals(p.get("partner_type"))) {
			return invite(me, p);
		}
		Game from = toInt(p.get("from_game_id")) > 0 ? game(me, toInt(p.get("from_game_id"))) : null;
		Game g;
		if (from != null && from.next > 0 && games.get(from.next).status.equals("IN_PLAY")) {
			// The partner already played again from that game: join that next game.
			return gameJson(games.get(from.next), me);
		} else if ("random".equals(p.get("partner_type"))) {
			User partner = null;
			for (User u : randomQueue) {
				if (u != me) {
					partner = u;
					break;
				}
			}
			if (partner == null) {
				if (!randomQueue.contains(me)) {
					randomQueue.add(me);
				}
				return new JSONObject().put("status", "WAITING_FOR_PARTNER");
			}
			randomQueue.remove(partner);
			g = newGame(partner, me, true);
		} else {
			User partner = users.get(toInt(p.get("partner_user_id")));
			if (partner == null) {
				partner = findUser(blank(p.get("partner_fb_uid")), blank(p.get("partner_gplus_uid")));
			}
			if (partner == null || partner == me) {
				throw new Err(422, "Could not find that player!");
			}
			g = newGame(me, partner, from != null && from.random);
		}
		if (from != null) {
			from.next = g.id;
		}
		// RANDOM names the partner type only; other types than NORMAL (e.g. FRIEND_MASH) are kept.
		String type = p.get("game[game_type]");
		if (type != null && !type.equals("RANDOM")) {
			g.type = type;
		}
		if (blank(p.get("start_guess1")) != null) {
			addGuess(g, me, blank(p.get("start_guess1")), blank(p.get("start_guess2")));
		}
		return gameJson(g, me);
	}

	private JSONObject invite(User me, Map<String, String> p) throws Exception {
		String fb = blank(p.get("invited_fb_uid")), gp = fb == null ? blank(p.get("invited_gplus_uid")) : null;
		if (fb == null && gp == null) {
			throw new Err(422, "No friend to invite!");
		}
		for (Invite i : invites) {
			if (i.from == me && (fb != null ? fb.equals(i.fbUid) : gp.equals(i.gplusUid))) {
				throw new Err(422, "You already invited this friend!");
			}
		}
		User friend = findUser(fb, gp);
		if (friend != null) {
			return gameJson(newGame(me, friend, false), me);
		}
		Invite i = new Invite();
		i.from = me;
		i.fbUid = fb;
		i.gplusUid = gp;
		invites.add(i);
		return new JSONObject().put("invited_game", new JSONObject().put("invited_fb_uid", nul(fb)).put("invited_gplus_uid", nul(gp)));
	}

	private Game newGame(User a, User b, boolean random) {
		Game g = new Game();
		g.id = ++gameCount;
		g.a = a;
		g.b = b;
		g.random = random;
		g.seq = ++clock;
		games.put(g.id, g);
		return g;
	}

	private Game game(User me, int id) throws Err {
		Game g = games.get(id);
		if (g == null || g.status.equals("ENDED") || g.a != me && g.b != me) {
			throw new Err(404, "Game not found!");
		}
		return g;
	}

	private JSONObject gameJson(Game g, User me) throws Exception {
		JSONArray rounds = new JSONArray();
		for (Guess x : g.guesses) {
			rounds.put(new JSONObject().put("completed_round", new JSONObject().put("id", x.id).put("round", x.round)
					.put("user_id", x.userId).put("guess", x.word).put("stamps", x.stamps)));
		}
		JSONObject current = new JSONObject().put("partner_guessed", g.pending.containsKey(g.other(me).id));
		String[] mine = g.pending.get(me.id);
		if (mine != null) {
			current.put("your_guess", mine[0]).put("backup_guess", nul(mine[1]));
		}
		Integer unread = g.unread.get(me.id);
		return new JSONObject().put("id", g.id).put("status", g.status).put("game_type", g.type)
				.put("complete_rounds", g.complete()).put("completed_rounds", rounds).put("is_random_partner", g.random)
				.put("other_user", otherUser(g.other(me))).put("current_round_guess", current)
				.put("unread_chat_messages", unread == null ? 0 : unread)
				.put("ad_frequency", settings.getInt("ad_frequency")).put("ad_service", settings.getString("ad_service"))
				.put("manual_finish", new JSONObject().put("requested", g.finishAsked.contains(me.id)))
				.put("chat_messages", g.chats);
	}

	private JSONObject guess(Game g, User me, Map<String, String> p) throws Exception {
		if (!g.status.equals("IN_PLAY")) {
			throw new Err(422, "This game is over!");
		}
		if (g.pending.containsKey(me.id)) {
			throw new Err(422, "You already said a word this round!");
		}
		String word = blank(p.get("guess[guess]")), backup = blank(p.get("guess[backup_guess]"));
		if (word == null) {
			throw new Err(422, "Say a word first!");
		}
		// A double guess or a random word costs 2 bananas.
		int cost = backup != null || "1".equals(p.get("guess[is_random]")) ? 2 : 0;
		if (me.bananas < cost) {
			throw new Err(422, "Not enough bananas!");
		}
		me.bananas -= cost;
		addGuess(g, me, word, backup);
		JSONObject json = gameJson(g, me);
		if (cost > 0) {
			json.put("banana_event", bananaEvent(me, -cost));
		}
		return json;
	}

	/**
	 * Records the user's words for this round. With both players' words in, the round completes:
	 * words that match ignoring case (either word of a double guess counts) finish the game.
	 */
	private void addGuess(Game g, User me, String word, String backup) {
		User other = g.other(me);
		g.pending.put(me.id, new String[] {word, backup});
		g.seq = ++clock;
		String[] mine = g.pending.get(me.id), theirs = g.pending.get(other.id);
		if (theirs == null) {
			return;
		}
		String[] match = null;
		for (String x : mine) {
			for (String y : theirs) {
				if (match == null && x != null && y != null && x.equalsIgnoreCase(y)) {
					match = new String[] {x, y};
				}
			}
		}
		int round = g.complete() + 1;
		// A matching backup word is the word that player is shown to have said.
		g.guesses.add(newGuess(round, other, match != null ? match[1] : theirs[0]));
		g.guesses.add(newGuess(round, me, match != null ? match[0] : mine[0]));
		g.pending.clear();
		g.nudged.clear();
		g.finishAsked.clear();
		if (match != null) {
			finish(g, other);
		}
	}

	private Guess newGuess(int round, User u, String word) {
		Guess x = new Guess();
		x.id = ++guessCount;
		x.round = round;
		x.userId = u.id;
		x.word = word;
		x.time = System.currentTimeMillis();
		return x;
	}

	/** Finishes the game; the partner who did not finish it hears of it once through solved_games. */
	private void finish(Game g, User away) {
		g.status = "FINISHED";
		g.seq = ++clock;
		away.solved.add(g.id);
	}

	private JSONObject manualFinish(Game g, User me) throws Exception {
		if (!g.status.equals("IN_PLAY") || g.complete() == 0) {
			throw new Err(422, "There is no round to count yet!");
		}
		g.finishAsked.add(me.id);
		if (g.finishAsked.contains(g.other(me).id)) {
			g.pending.clear();
			finish(g, g.other(me));
		}
		return gameJson(g, me);
	}

	private JSONObject chat(Game g, User me, Map<String, String> p) throws Exception {
		String message = blank(p.get("chat_message[message]"));
		if (message == null) {
			throw new Err(422, "Type a message first!");
		}
		// A message belongs to the last completed round (0 before the first), whose words head it.
		g.chats.put(new JSONObject().put("chat_message", new JSONObject().put("user_id", me.id).put("round", g.complete())
				.put("message", message).put("timestamp", utc("yyyy-MM-dd HH:mm:ss 'UTC'").format(new Date()))));
		Integer unread = g.unread.get(g.other(me).id);
		g.unread.put(g.other(me).id, unread == null ? 1 : unread + 1);
		return gameJson(g, me);
	}

	private JSONObject stamp(Game g, User me, int guessId, Map<String, String> p) throws Exception {
		Guess guess = null;
		for (Guess x : g.guesses) {
			if (x.id == guessId) {
				guess = x;
			}
		}
		String text = blank(p.get("stamp"));
		if (guess == null || text == null) {
			throw new Err(404, "No such guess or stamp!");
		}
		// A catalog stamp by its content, else a custom text stamp at the custom cost.
		JSONObject s = new JSONObject().put("banana_cost", stamps.getInt("custom_stamp_cost")).put("icon_number", 0)
				.put("stamp_content", text).put("hex_color", JSONObject.NULL).put("font_postscript_name", JSONObject.NULL);
		JSONArray catalog = stamps.getJSONArray("available_stamps");
		for (int i = 0; i < catalog.length(); i++) {
			if (catalog.getJSONObject(i).getString("stamp_content").equalsIgnoreCase(text)) {
				s = catalog.getJSONObject(i);
			}
		}
		int cost = s.getInt("banana_cost");
		if (me.bananas < cost) {
			throw new Err(422, "Not enough bananas!");
		}
		me.bananas -= cost;
		guess.stamps.put(new JSONObject().put("stamp", new JSONObject().put("position", guess.stamps.length())
				.put("icon_number", s.getInt("icon_number")).put("stamp", s.getString("stamp_content"))
				.put("hex_color", s.get("hex_color")).put("font_postscript_name", s.get("font_postscript_name"))));
		return gameJson(g, me).put("banana_event", bananaEvent(me, -cost));
	}

	private JSONObject bananaEvent(User me, int changed) throws Exception {
		return new JSONObject().put("new_banana_count", me.bananas).put("bananas_changed", changed);
	}

	// ---- stamps and store

	/** The catalog with its icon paths turned into URLs of this server. */
	private JSONObject stampCatalog() throws Exception {
		JSONObject json = new JSONObject(stamps.toString());
		JSONArray list = json.getJSONArray("available_stamps");
		for (int i = 0; i < list.length(); i++) {
			if (!list.getJSONObject(i).isNull("icon_url")) {
				list.getJSONObject(i).put("icon_url", getUrl() + list.getJSONObject(i).getString("icon_url"));
			}
		}
		return json;
	}

	/** A plain coloured disc as the icon of stamp n. */
	private static byte[] icon(int n) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(n / 10f, 0.6f, 0.95f));
		g.fillOval(4, 4, 56, 56);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private JSONObject purchase(User me, Map<String, String> p) throws Exception {
		String internal = blank(p.get("internal_product_id")), sku = blank(p.get("google_product_id"));
		JSONObject product = null;
		for (int i = 0; i < products.length(); i++) {
			JSONArray list = products.getJSONObject(i).getJSONArray("inapp_products");
			for (int j = 0; j < list.length(); j++) {
				JSONObject pr = list.getJSONObject(j).getJSONObject("inapp_product");
				if (internal != null ? pr.getBoolean("internal_product") && internal.equals(String.valueOf(pr.getInt("id")))
						: sku != null && !pr.isNull("google_product_id") && sku.equals(pr.getString("google_product_id"))) {
					product = pr;
				}
			}
		}
		if (product == null) {
			throw new Err(404, "Unknown product!");
		}
		if (internal != null) {
			if (product.getInt("id") == INCENTIVIZED_AD_FREE_ID) {
				throw new Err(403, "The ad free version comes with DiscoBees.");
			}
			int price = product.getInt("banana_price");
			if (me.bananas < price) {
				return new JSONObject().put("error", "You need " + price + " bananas for " + product.getString("name") + "!");
			}
			me.bananas -= price;
			return new JSONObject().put("notice", product.getString("name") + " unlocked!");
		}
		// Each Google order counts once.
		if (orders.add(nonNull(p.get("google_order_id")))) {
			if (product.optBoolean("ad_free")) {
				me.adFree = true;
			} else {
				me.bananas += product.optInt("bananas");
			}
		}
		return new JSONObject().put("new_banana_count", me.bananas);
	}

	/** The ad service's callback for a watched video: credits the amount to the user of that AdColony id. */
	private JSONObject adcolonyReward(Map<String, String> p) throws Exception {
		User u = adcolonyUids.get(nonNull(p.get("uid")));
		if (u == null) {
			throw new Err(404, "Unknown AdColony id");
		}
		u.bananas += Integer.parseInt(p.get("amount"));
		return new JSONObject().put("bananas", u.bananas);
	}

	// ---- helpers

	private static void decode(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i), value = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static String read(String name) throws IOException {
		try (InputStream in = GameServer.class.getResourceAsStream("/gameserver/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static byte[] error(String message) {
		return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
	}

	private static SimpleDateFormat utc(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String blank(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static Object nul(Object o) {
		return o == null ? JSONObject.NULL : o;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
