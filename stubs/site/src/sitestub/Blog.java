/*
 * The blog site's stand-in: its state and its JSON API. Users, categories, posts, comments, media
 * and notifications live in memory, seeded from the data file (format in site-data.txt); every
 * /apixyzv1/<method>/ answer is computed from them. Errors are {"status":"error","error":"..."}
 * with HTTP 200, as the app expects.
 */
package sitestub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the site's data in memory and answers each API method from it, so changes last only as
 * long as the process; call and homePage take the object's lock, and mediaAt locks the same
 * object.
 */
final class Blog {
	static final String SITE = "http://blog.example";
	static final String UPLOADS = SITE + "/wp-content/uploads/";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Set<String> STATUSES = Set.of("publish", "draft", "pending");
	static final Set<String> NONCE_METHODS = Set.of("create_post", "update_post", "delete_post");

	static final class User {
		int id;
		String login, password, nicename, first, last, email, url, registered, description;

		String name() {
			return (first + " " + last).trim();
		}

		String avatar() {
			return UPLOADS + "avatars/" + nicename + "-150x150.png";
		}
	}

	record Category(int id, String slug, String title) {}

	static final class Post {
		int id, views;
		User author;
		String status, date, modified, title, content, thumb; // thumb: URL or null
		List<Category> categories = new ArrayList<>();
		List<String> tags = new ArrayList<>(); // tag titles

		String slug() {
			String s = slugify(title);
			return s.isEmpty() ? String.valueOf(id) : s;
		}
	}

	record Comment(int id, int postId, User user, String date, String text) {}

	static final class Media {
		int id;
		User owner;
		String date, path, type; // path under wp-content/uploads/
		byte[] data; // null: drawn by the server

		String full() {
			return UPLOADS + path;
		}

		String thumb() {
			return UPLOADS + path.replaceFirst("(\\.[A-Za-z]+)$", "-150x150$1");
		}
	}

	record Note(int id, User user, int postId, String time, String reason, String text) {}

	static final class Err extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Err(String message) {
			super(message);
		}
	}

	final Map<String, User> users = new LinkedHashMap<>(); // by login
	final List<Category> categories = new ArrayList<>();
	final Map<Integer, Post> posts = new LinkedHashMap<>();
	final Map<Integer, Media> media = new LinkedHashMap<>();
	final List<Comment> comments = new ArrayList<>();
	final List<Note> notes = new ArrayList<>();
	final Map<String, User> cookies = new HashMap<>(); // every cookie issued -> its user
	int nextId = 1, nextComment = 1, nextNote = 1;
	private final SecureRandom random = new SecureRandom();

	/**
	 * Reads the data file: one record a line, fields split by "|", the last field keeps any "|";
	 * "#" lines and blank lines are skipped. See site-data.txt for the record kinds.
	 */
	static Blog load(List<String> lines) {
		Blog b = new Blog();
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String kind = line.split("\\|", 2)[0].trim();
			int n = switch (kind) {
				case "user" -> 11;
				case "category" -> 3;
				case "post" -> 11;
				case "comment", "notice" -> 6;
				case "media" -> 5;
				default -> throw new IllegalArgumentException("unknown record: " + line);
			};
			String[] f = line.split("\\|", n);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			switch (kind) {
				case "user" -> {
					User u = new User();
					u.id = Integer.parseInt(f[1]);
					u.login = f[2];
					u.password = f[3];
					u.nicename = f[4];
					u.first = f[5];
					u.last = f[6];
					u.email = f[7];
					u.url = f[8];
					u.registered = f[9];
					u.description = f[10];
					b.users.put(u.login, u);
				}
				case "category" -> b.categories.add(new Category(Integer.parseInt(f[1]), f[2].toLowerCase(Locale.ROOT), f[2]));
				case "post" -> {
					Post p = new Post();
					p.id = Integer.parseInt(f[1]);
					p.author = b.user(f[2]);
					p.status = f[3];
					p.date = p.modified = f[4];
					p.views = Integer.parseInt(f[5]);
					p.categories = b.categoriesOf(f[6]);
					p.tags = split(f[7]);
					p.thumb = f[8].equals("-") ? null : UPLOADS + f[8];
					p.title = f[9];
					p.content = f[10];
					b.posts.put(p.id, p);
				}
				case "comment" -> b.addComment(Integer.parseInt(f[1]), b.posts.get(Integer.parseInt(f[2])), b.user(f[3]), f[4], f[5]);
				case "media" -> {
					Media m = new Media();
					m.id = Integer.parseInt(f[1]);
					m.owner = b.user(f[2]);
					m.date = f[3];
					m.path = f[4];
					b.media.put(m.id, m);
				}
				case "notice" -> b.notes.add(new Note(b.nextNote++, b.user(f[1]), Integer.parseInt(f[2]), f[3], "message",
						"Blog team: \"" + f[4] + "\"."));
				default -> { }
			}
		}
		for (int id : b.posts.keySet()) b.nextId = Math.max(b.nextId, id + 1);
		for (int id : b.media.keySet()) b.nextId = Math.max(b.nextId, id + 1);
		return b;
	}

	String summary() {
		Map<String, Long> byStatus = posts.values().stream().collect(Collectors.groupingBy(p -> p.status, Collectors.counting()));
		return users.size() + " users, posts " + byStatus + ", " + comments.size() + " comments, " + media.size() + " media, "
				+ notes.size() + " notifications";
	}

	/** Answers one API method. */
	synchronized Map<String, Object> call(String method, Map<String, String> q, Map<String, SiteServer.Part> parts) {
		try {
			return switch (method) {
				case "get_recent_posts" -> page(q, published().toList(), 10);
				case "get_post" -> getPost(q);
				case "get_category_posts" -> {
					Category c = categories.stream().filter(x -> x.slug().equals(q.get("slug")) || String.valueOf(x.id()).equals(q.get("id")))
							.findFirst().orElseThrow(() -> new Err("Not found."));
					Map<String, Object> r = page(q, published().filter(p -> p.categories.contains(c)).toList(), 10);
					r.put("category", categoryJson(c));
					yield r;
				}
				case "get_author_posts" -> {
					User u = users.values().stream().filter(x -> x.nicename.equals(q.get("slug")) || String.valueOf(x.id).equals(q.get("id")))
							.findFirst().orElseThrow(() -> new Err("Not found."));
					List<String> wanted = split(q.getOrDefault("post_status", "publish"));
					Map<String, Object> r = page(q, newestFirst().filter(p -> p.author == u && wanted.contains(p.status)).toList(), 10);
					r.put("author", authorJson(u));
					yield r;
				}
				case "get_search_results" -> {
					String search = q.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
					if (search.isEmpty()) throw new Err("Include 'search' var in your request.");
					List<String> words = Arrays.asList(search.split("\\s+"));
					yield page(q, published().filter(p -> {
						String text = (p.title + " " + p.content.replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
						return words.stream().allMatch(text::contains);
					}).toList(), 10);
				}
				case "site/getCurrentFeaturedAndHot" -> page(q,
						published().sorted(Comparator.comparingInt((Post p) -> p.views).reversed()).toList(), 10);
				case "app/get_avatar_url" -> {
					User u = users.values().stream().filter(x -> String.valueOf(x.id).equals(q.get("id"))).findFirst()
							.orElseThrow(() -> new Err("Not found."));
					yield obj("status", "ok", "id", u.id, "url", u.avatar());
				}
				case "user/generate_auth_cookie" -> login(q);
				case "get_nonce" -> {
					User u = auth(q);
					String m = q.get("method");
					if (!"posts".equals(q.get("controller")) || m == null) throw new Err("Include 'controller' and 'method' vars in your request.");
					if (!NONCE_METHODS.contains(m)) throw new Err("Method '" + m + "' does not exist in controller 'posts'.");
					yield obj("status", "ok", "controller", "posts", "method", m, "nonce", nonce(u, m));
				}
				case "user/post_comment" -> {
					User u = auth(q);
					Post p = visiblePost(q.get("post_id"), u);
					String text = q.getOrDefault("content", "").trim();
					if (text.isEmpty()) throw new Err("Please include 'content' var in your request.");
					Comment c = addComment(nextComment, p, u, now(), text);
					yield obj("status", "ok", "comment_id", c.id(), "comment_status", "approved");
				}
				case "site/get_notifications" -> {
					User u = auth(q);
					List<Map<String, Object>> all = notes.stream().filter(n -> n.user() == u)
							.sorted(Comparator.comparing(Note::time).thenComparingInt(Note::id).reversed())
							.map(n -> obj("id", n.id(), "notification", n.text(), "post_id", String.valueOf(n.postId()),
									"reason", n.reason(), "time", n.time()))
							.toList();
					int page = intParam(q, "page", 1);
					int pages = (all.size() + 9) / 10;
					List<Map<String, Object>> rows = all.subList(Math.min(all.size(), (page - 1) * 10), Math.min(all.size(), page * 10));
					yield obj("status", "ok", "count", rows.size(), "count_total", all.size(), "pages", pages, "notifications", rows);
				}
				case "posts/create_post" -> {
					User u = auth(q);
					checkNonce(q, u, "create_post");
					Post p = new Post();
					p.id = nextId++;
					p.author = u;
					p.status = "draft";
					p.title = "";
					p.content = "";
					p.date = p.modified = now();
					edit(p, q);
					posts.put(p.id, p);
					yield obj("status", "ok", "post", postJson(p));
				}
				case "posts/update_post" -> {
					User u = auth(q);
					Post p = ownPost(q.get("id"), u);
					checkNonce(q, u, "update_post");
					edit(p, q);
					p.modified = now();
					yield obj("status", "ok", "post", postJson(p));
				}
				case "posts/delete_post" -> {
					User u = auth(q);
					Post p = ownPost(q.get("id"), u);
					checkNonce(q, u, "delete_post");
					posts.remove(p.id);
					comments.removeIf(c -> c.postId() == p.id);
					yield obj("status", "ok");
				}
				case "tmedia/uploadMedia" -> {
					User u = auth(q);
					SiteServer.Part part = parts.get("attachment");
					if (part == null || part.data().length == 0) throw new Err("No file uploaded: send it as the multipart part 'attachment'.");
					String name = part.filename() == null ? "upload.png" : part.filename().replaceAll(".*[/\\\\]", "");
					name = name.replaceAll("[^A-Za-z0-9._-]", "-");
					if (!name.matches("(?i).*\\.(png|jpe?g|gif|webp)$")) name = name + ".png";
					Media m = new Media();
					m.id = nextId++;
					m.owner = u;
					m.date = now();
					m.path = m.date.substring(0, 4) + "/" + m.date.substring(5, 7) + "/" + m.id + "-" + name;
					m.data = part.data();
					m.type = part.type() != null && part.type().startsWith("image/") ? part.type()
							: name.matches("(?i).*\\.jpe?g$") ? "image/jpeg" : "image/" + name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
					media.put(m.id, m);
					yield obj("status", "ok", "id", m.id, "shortcode", shortcode(m), "full", m.full(), "thumbnail", m.thumb());
				}
				case "tmedia/getAllMedia" -> {
					User u = auth(q);
					List<Map<String, Object>> list = media.values().stream().filter(m -> m.owner == u)
							.sorted(Comparator.comparing((Media m) -> m.date).thenComparingInt(m -> m.id).reversed())
							.map(m -> obj("id", m.id, "shortcode", shortcode(m), "thumbnail", m.thumb(), "full", m.full())).toList();
					yield obj("status", "ok", "count", list.size(), "media", list);
				}
				case "tmedia/setPostThumbnail" -> {
					User u = auth(q);
					Post p = ownPost(q.get("post_id"), u);
					Media m = media.get(parseId(q.get("thumbnail_id")));
					if (m == null) throw new Err("Media not found.");
					p.thumb = m.thumb();
					yield obj("status", "ok", "post_id", p.id, "thumbnail_id", m.id, "thumbnail", p.thumb);
				}
				default -> throw new Err("Unknown method '" + method + "'.");
			};
		} catch (Err e) {
			return obj("status", "error", "error", e.getMessage());
		}
	}

	private Map<String, Object> getPost(Map<String, String> q) {
		User viewer = cookies.get(q.getOrDefault("cookie", "")); // optional: lets authors see their drafts
		Post p = visiblePost(q.containsKey("id") ? q.get("id") : q.get("post_id"), viewer);
		if (!q.containsKey("include") && p.status.equals("publish")) p.views++; // a reader's view
		return obj("status", "ok", "post", filter(postJson(p), q));
	}

	private Map<String, Object> login(Map<String, String> q) {
		String name = q.get("username"), password = q.get("password");
		if (name == null || name.isEmpty()) throw new Err("You must include a 'username' var in your request.");
		if (password == null || password.isEmpty()) throw new Err("You must include a 'password' var in your request.");
		User u = users.values().stream().filter(x -> x.login.equals(name) || x.email.equalsIgnoreCase(name)).findFirst().orElse(null);
		if (u == null || !u.password.equals(password)) throw new Err("Invalid username and/or password.");
		String expiry = String.valueOf(System.currentTimeMillis() / 1000 + 14 * 24 * 3600);
		byte[] token = new byte[16];
		random.nextBytes(token);
		String head = u.login + "|" + expiry + "|" + HexFormat.of().formatHex(token);
		// A cookie counts as valid only because it is stored in cookies: auth looks it up there
		// and never reads the expiry or the hash inside it, so it works until the process ends,
		// unlike the site this imitates, which checks a cookie's hash and expiry.
		String cookie = head + "|" + sha256(head + "|stand-in").substring(0, 64);
		cookies.put(cookie, u);
		Map<String, Object> user = obj("id", u.id, "username", u.login, "nicename", u.nicename, "email", u.email, "url", u.url,
				"registered", u.registered, "displayname", u.name(), "firstname", u.first, "lastname", u.last, "nickname", u.login,
				"description", u.description, "capabilities", obj("author", true), "avatar", u.avatar());
		return obj("status", "ok", "cookie", cookie, "cookie_name", "wordpress_logged_in_" + sha256("blog.example").substring(0, 32),
				"user", user);
	}

	private User auth(Map<String, String> q) {
		String cookie = q.get("cookie");
		if (cookie == null || cookie.isEmpty()) throw new Err("You must include a 'cookie' var in your request. Use the `generate_auth_cookie` method.");
		User u = cookies.get(cookie);
		if (u == null) throw new Err("Invalid authentication cookie. Use the `generate_auth_cookie` method.");
		return u;
	}

	/**
	 * Depends only on the user and the method, so a nonce never changes or expires, unlike the
	 * site this imitates, whose nonces change over time.
	 */
	static String nonce(User u, String method) {
		return sha256("nonce|" + u.id + "|" + method).substring(0, 10);
	}

	private void checkNonce(Map<String, String> q, User u, String method) {
		String n = q.get("nonce");
		if (n == null || n.isEmpty()) throw new Err("You must include a 'nonce' value. Use the 'get_nonce' method.");
		if (!n.equals(nonce(u, method))) throw new Err("Your 'nonce' value was incorrect. Use the 'get_nonce' API method.");
	}

	/** A post the viewer may see: published ones, and the viewer's own drafts and pending posts. */
	private Post visiblePost(String id, User viewer) {
		Post p = posts.get(parseId(id));
		if (p == null || !p.status.equals("publish") && p.author != viewer) throw new Err("Not found.");
		return p;
	}

	private Post ownPost(String id, User u) {
		Post p = posts.get(parseId(id));
		if (p == null) throw new Err("Post not found.");
		if (p.author != u) throw new Err("You are not the author of this post.");
		return p;
	}

	/** Applies the title, content, status, categories, tags and date parameters that are present. */
	private void edit(Post p, Map<String, String> q) {
		String status = q.get("status");
		if (status != null && !STATUSES.contains(status)) throw new Err("Invalid status '" + status + "'.");
		String date = q.get("date");
		if (date != null && !date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) throw new Err("Invalid date '" + date + "'.");
		List<Category> cats = q.containsKey("categories") ? categoriesOf(q.get("categories")) : p.categories;
		if (status != null) p.status = status;
		if (date != null) p.date = date;
		if (q.containsKey("title")) p.title = q.get("title");
		if (q.containsKey("content")) p.content = q.get("content");
		if (q.containsKey("tags")) p.tags = split(q.get("tags"));
		p.categories = cats;
	}

	/** Comma list of category labels, slugs or ids -> categories (an unknown one is an error). */
	private List<Category> categoriesOf(String list) {
		List<Category> out = new ArrayList<>();
		for (String s : split(list)) {
			Category c = categories.stream().filter(x -> x.title().equalsIgnoreCase(s) || x.slug().equals(s.toLowerCase(Locale.ROOT))
					|| String.valueOf(x.id()).equals(s)).findFirst().orElseThrow(() -> new Err("Unknown category '" + s + "'."));
			if (!out.contains(c)) out.add(c);
		}
		return out;
	}

	private Comment addComment(int id, Post p, User u, String date, String text) {
		if (p == null) throw new IllegalArgumentException("comment on a missing post");
		Comment c = new Comment(id, p.id, u, date, text);
		comments.add(c);
		nextComment = Math.max(nextComment, id + 1);
		notes.add(new Note(nextNote++, p.author, p.id, date, "reply", u.name() + " commented on your post: \"" + text + "\"."));
		return c;
	}

	private User user(String login) {
		User u = users.get(login);
		if (u == null) throw new IllegalArgumentException("unknown user " + login);
		return u;
	}

	Media mediaAt(String path) {
		synchronized (this) {
			for (Media m : media.values()) {
				if ((UPLOADS + path).equals(m.full()) || (UPLOADS + path).equals(m.thumb())) return m;
			}
			return null;
		}
	}

	synchronized String homePage() {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Blog (stand-in)</title></head>"
				+ "<body><h1>Blog (stand-in)</h1><ul>\n");
		published().limit(10).forEach(p -> sb.append("<li>").append(p.date).append(" ").append(p.title.replace("&", "&amp;").replace("<", "&lt;"))
				.append("</li>\n"));
		return sb.append("</ul></body></html>\n").toString();
	}

	private java.util.stream.Stream<Post> newestFirst() {
		return posts.values().stream().sorted(Comparator.comparing((Post p) -> p.date).thenComparingInt(p -> p.id).reversed());
	}

	private java.util.stream.Stream<Post> published() {
		return newestFirst().filter(p -> p.status.equals("publish"));
	}

	/** One page of posts: page (from 1) and count (default 10) parameters, "pages" = number of pages. */
	private Map<String, Object> page(Map<String, String> q, List<Post> all, int defaultCount) {
		int count = intParam(q, "count", defaultCount);
		int page = intParam(q, "page", 1);
		int from = Math.min(all.size(), (page - 1) * count), to = Math.min(all.size(), page * count);
		List<Map<String, Object>> rows = all.subList(from, to).stream().map(p -> filter(postJson(p), q)).toList();
		return obj("status", "ok", "count", rows.size(), "count_total", all.size(), "pages", (all.size() + count - 1) / count,
				"posts", rows);
	}

	/** include=a,b keeps id and those fields; exclude=a,b drops those fields. */
	private static Map<String, Object> filter(Map<String, Object> post, Map<String, String> q) {
		if (q.containsKey("include")) {
			List<String> keep = split(q.get("include"));
			post.keySet().removeIf(k -> !k.equals("id") && !keep.contains(k));
		}
		if (q.containsKey("exclude")) post.keySet().removeAll(split(q.get("exclude")));
		return post;
	}

	private Map<String, Object> postJson(Post p) {
		List<Map<String, Object>> cs = comments.stream().filter(c -> c.postId() == p.id).map(c -> obj("id", c.id(), "name", c.user().name(),
				"url", c.user().url, "date", c.date(), "content", "<p>" + c.text() + "</p>\n", "parent", 0,
				"author", authorJson(c.user()))).toList();
		String text = p.content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		Map<String, Object> o = obj("id", p.id, "type", "post", "slug", p.slug(),
				"url", SITE + "/" + p.date.substring(0, 4) + "/" + p.date.substring(5, 7) + "/" + p.slug() + "/", "status", p.status,
				"title", p.title, "title_plain", p.title, "content", p.content,
				"excerpt", "<p>" + (text.length() > 120 ? text.substring(0, 120) + " [&hellip;]" : text) + "</p>\n",
				"date", p.date, "modified", p.modified,
				"categories", p.categories.stream().map(this::categoryJson).toList(),
				"tags", p.tags.stream().map(t -> obj("id", 1000 + Math.abs(slugify(t).hashCode() % 1000), "slug", slugify(t), "title", t,
						"description", "", "post_count", published().filter(x -> x.tags.contains(t)).count())).toList(),
				"author", authorJson(p.author), "comments", cs, "attachments", List.of(), "comment_count", cs.size(),
				"comment_status", "open");
		if (p.thumb != null) o.put("thumbnail", p.thumb);
		o.put("custom_fields", obj("views", List.of(String.valueOf(p.views))));
		return o;
	}

	private Map<String, Object> categoryJson(Category c) {
		return obj("id", c.id(), "slug", c.slug(), "title", c.title(), "description", "", "parent", 0,
				"post_count", published().filter(p -> p.categories.contains(c)).count());
	}

	private static Map<String, Object> authorJson(User u) {
		return obj("id", u.id, "slug", u.nicename, "name", u.name(), "first_name", u.first, "last_name", u.last,
				"nickname", u.login, "url", u.url, "description", u.description, "avatar_url", u.avatar());
	}

	private static String shortcode(Media m) {
		return "[img id=\"" + m.id + "\" src=\"" + m.full() + "\"]";
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		for (String s : list == null ? new String[0] : list.split(",")) {
			if (!s.trim().isEmpty()) out.add(s.trim());
		}
		return out;
	}

	static String slugify(String s) {
		return s.toLowerCase(Locale.ROOT).replaceAll("&[a-z#0-9]+;", "").replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	private static int intParam(Map<String, String> q, String key, int dflt) {
		try {
			int v = Integer.parseInt(q.getOrDefault(key, "").trim());
			return v > 0 ? v : dflt;
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static int parseId(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			throw new Err(s == null || s.isEmpty() ? "Include 'id' or 'post_id' var in your request." : "Not found.");
		}
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static String sha256(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
