/*
 * Stand-in for the Stay API server's data and logic (see StayApiServer): users, sessions, cities,
 * guides, places, comments, ratings, invites, images, devices, issues and suggestions, seeded from
 * stubs/data/api/seed.json and kept in memory. Every answer is computed from this store per request.
 */
package stubs.apiserver;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.apiserver.StayApiServer.Part;
import stubs.apiserver.StayApiServer.Req;
import stubs.apiserver.StayApiServer.Resp;

@SuppressWarnings("unchecked")
final class StayStore
{
	// ---- Request names the tree does not fix (UserApi is written alongside): align them here. ----
	/** POST user: Action=Create, FirstName, LastName, Email, Password [, VenueID]; 200 and the cookie. */
	static final String USER_CREATE = "Create";
	/** GET or POST user: Action=Validate, Email; {} when fine, {"Email":[message]} when not. */
	static final String USER_VALIDATE = "Validate";
	/** POST user: Action=ResetPassword, Email; 200 {"Message"} or 404 {"Message"}. */
	static final String USER_RESET = "ResetPassword";
	static final String P_FIRST = "FirstName", P_LAST = "LastName", P_EMAIL = "Email", P_PASSWORD = "Password",
			P_VENUE = "VenueID";
	/** The Facebook stand-in's token for an account is this prefix and the account's e-mail. */
	static final String FB_TOKEN_PREFIX = "fbtoken-";

	/** Place fields copied as they are into answers (the class extras of Venue and Hotel among them). */
	static final String[] PLACE_FIELDS = { "Name", "Tagline", "Description", "CategoryID", "Address", "CityID", "Latitude",
			"Longitude", "Phone", "Email", "Website", "PublicUrl", "StayRank", "Flag", "CreatedAt", "UpdatedAt", "BrandCode",
			"OwnerID", "SourceName", "CuisineType", "PriceRange", "PostalCode", "OpenHours", "CreditCards", "ReadMore", "Tags",
			"CheckInTime", "CheckOutTime", "PropertyInfo", "RoomInfo", "Facilities", "Amenities", "Driving", "Policies" };
	static final String[] PLACE_EDIT_FIELDS = { "Name", "CategoryID", "Latitude", "Longitude", "Description", "Address",
			"Phone", "Email", "Website", "Thumbnail" };
	static final String[] USER_FIELDS = { "FirstName", "LastName", "Tagline", "About", "BrandName", "Country", "City",
			"Url", "TwitterID", "FacebookPage", "Instagram", "Website" };
	static final Map<String, String> SUGGESTION_TYPES = Map.of("places", "Place", "tags", "Tag", "areas", "Area", "categories",
			"Category");
	static final String[] PALETTE = { "#c0392b", "#2980b9", "#27ae60", "#8e44ad", "#d35400", "#16a085", "#2c3e50",
			"#f39c12", "#7f8c8d", "#e84393" };

	final Map<String, Map<String, Object>> users = new LinkedHashMap<>(), cities = new LinkedHashMap<>(),
			guides = new LinkedHashMap<>(), places = new LinkedHashMap<>(), comments = new LinkedHashMap<>(),
			ratings = new LinkedHashMap<>(), invites = new LinkedHashMap<>(), images = new LinkedHashMap<>(),
			categories = new LinkedHashMap<>(), facetTerms = new LinkedHashMap<>(), partners = new LinkedHashMap<>(),
			brands = new LinkedHashMap<>(), issues = new LinkedHashMap<>(), suggestions = new LinkedHashMap<>();
	/** Session token (the `stay` cookie) to user ID. */
	final Map<String, String> sessions = new HashMap<>();
	/** Uploaded image bytes by image ID; other images are drawn in their colour. */
	final Map<String, byte[]> imageBytes = new HashMap<>();
	/** Temporary IDs of batch operations to the IDs the store gave, per user. */
	final Map<String, Map<String, String>> tempIDs = new HashMap<>();
	final List<Map<String, Object>> downloads = new ArrayList<>();
	final String mBase;
	final SecureRandom mRandom = new SecureRandom();
	int mSequence = 10000;

	StayStore(File seed, String base) throws IOException
	{
		mBase = base;
		Map<String, Object> data = StayApiServer.JSON.readValue(seed, Map.class);
		load(data, "users", users, "User", "ID");
		load(data, "cities", cities, "City", "ID");
		load(data, "guides", guides, "Stay", "ID");
		load(data, "places", places, null, "ID");
		load(data, "comments", comments, "Comment", "ID");
		load(data, "ratings", ratings, "StayRating", "ID");
		load(data, "invites", invites, null, "ID");
		load(data, "images", images, "Image", "ID");
		load(data, "categories", categories, "Category", "ID");
		load(data, "facetTerms", facetTerms, "FacetTerm", "ID");
		load(data, "partners", partners, "Partner", "ID");
		load(data, "brands", brands, "Brand", "Code");
		for (Map<String, Object> place : places.values())
		{
			for (String imageID : ids(place, "Images"))
			{
				if (images.containsKey(imageID))
				{
					images.get(imageID).putIfAbsent("ObjectType", place.get("Class"));
					images.get(imageID).putIfAbsent("ObjectID", id(place));
				}
			}
		}
	}

	private static void load(Map<String, Object> data, String key, Map<String, Map<String, Object>> table, String cls, String idKey)
	{
		for (Object o : (List<Object>) data.getOrDefault(key, new ArrayList<>()))
		{
			Map<String, Object> m = (Map<String, Object>) o;
			if (cls != null)
			{
				m.putIfAbsent("Class", cls);
			}
			table.put(String.valueOf(m.get(idKey)), m);
		}
	}

	// ---- dispatch, answers and session ----

	Resp api(String name, Req r) throws IOException
	{
		switch (name)
		{
			case "info":
				return ok(map("domain", "127.0.0.1", "video", ""));
			case "session":
				return session(r);
			case "user":
				return user(r);
			case "city":
				return city(r);
			case "guide":
				return guide(r);
			case "place":
				return place(r);
			case "category":
				return ok(new ArrayList<>(categories.values()));
			case "partners":
				List<Object> all = new ArrayList<Object>(partners.values());
				all.addAll(brands.values());
				return ok(all);
			case "discover":
				return discover(r);
			case "search":
				return search(r);
			case "find":
				return find(r);
			case "suggest":
				return suggest(r);
			case "rating":
				return rating(r);
			case "image":
				return image(r);
			case "invite":
				return invite(r);
			case "batch":
				return batch(r);
			default:
				return error(404, "No endpoint " + name);
		}
	}

	/** The user of the `stay` cookie, or of a Facebook stand-in token sent along. */
	Map<String, Object> authenticate(Req r)
	{
		String id = r.token == null ? null : sessions.get(r.token);
		if (id == null && r.get("facebook_access_token") != null && !"Login".equals(r.get("Action")))
		{
			return facebookUser(r.get("facebook_access_token"), false);
		}
		return id == null ? null : users.get(id);
	}

	Resp ok(Object body) throws IOException
	{
		Resp resp = new Resp();
		resp.body = StayApiServer.JSON.writeValueAsBytes(absolute(body));
		return resp;
	}

	Resp error(int status, String message)
	{
		Resp resp = new Resp();
		resp.status = status;
		resp.body = ("{\"Message\":" + quote(message) + "}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return resp;
	}

	private Resp errorOfType(int status, String type, String message) throws IOException
	{
		Resp resp = ok(map("Error", map("Type", type, "Message", message)));
		resp.status = status;
		return resp;
	}

	private static String quote(String s)
	{
		try
		{
			return StayApiServer.JSON.writeValueAsString(s);
		}
		catch (IOException e)
		{
			return "\"\"";
		}
	}

	/** Paths of this server in the data ("/files/...", "/api/scaleimage/...") become absolute URLs. */
	private Object absolute(Object o)
	{
		if (o instanceof Map)
		{
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
			{
				out.put(e.getKey(), absolute(e.getValue()));
			}
			return out;
		}
		if (o instanceof Collection)
		{
			List<Object> out = new ArrayList<>();
			for (Object item : (Collection<Object>) o)
			{
				out.add(absolute(item));
			}
			return out;
		}
		if (o instanceof String && (((String) o).startsWith("/files/") || ((String) o).startsWith("/api/scaleimage/")))
		{
			return mBase + o;
		}
		return o;
	}

	private Resp unauthorized()
	{
		return error(401, "Please sign in");
	}

	private Resp session(Req r) throws IOException
	{
		if ("GET".equals(r.method))
		{
			if (r.user == null)
			{
				return unauthorized();
			}
			List<Object> connections = new ArrayList<>();
			for (String id : connectionIDs(r.user))
			{
				connections.add(publicUser(users.get(id)));
			}
			return ok(connections);
		}
		String action = r.get("Action");
		if ("Logout".equals(action))
		{
			sessions.remove(r.token);
			Resp resp = ok(map("Success", true));
			resp.cookie = "stay=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
			return resp;
		}
		if (!"Login".equals(action))
		{
			return error(400, "Unknown session action " + action);
		}
		Map<String, Object> user;
		if (r.has("facebook_access_token"))
		{
			user = facebookUser(r.get("facebook_access_token"), true);
			if (user == null)
			{
				return error(401, "Facebook sign-in failed");
			}
		}
		else
		{
			user = userByEmail(r.get("Login"));
			if (user == null || user.get("Password") == null || !user.get("Password").equals(r.get("Password")))
			{
				return error(401, "Wrong e-mail or password");
			}
		}
		putIf(user, "Ref", r.get("Ref"));
		putIf(user, "Campaign", r.get("Campaign"));
		return signIn(user);
	}

	private Map<String, Object> facebookUser(String token, boolean create)
	{
		if (token == null || !token.startsWith(FB_TOKEN_PREFIX) || !validEmail(token.substring(FB_TOKEN_PREFIX.length())))
		{
			return null;
		}
		String email = token.substring(FB_TOKEN_PREFIX.length());
		Map<String, Object> user = userByEmail(email);
		if (user == null && create)
		{
			user = newUser(email.substring(0, email.indexOf('@')), "", email, null);
		}
		if (user != null)
		{
			user.put("Social", true);
		}
		return user;
	}

	private Resp signIn(Map<String, Object> user) throws IOException
	{
		byte[] bytes = new byte[20];
		mRandom.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes)
		{
			token.append(String.format("%02x", b));
		}
		sessions.put(token.toString(), id(user));
		Resp resp = ok(map("ID", id(user), "Message", "Signed in as " + user.get("Email")));
		resp.cookie = "stay=" + token + "; Path=/";
		return resp;
	}

	// ---- user ----

	private Resp user(Req r) throws IOException
	{
		String action = r.get("Action");
		if (USER_VALIDATE.equals(action) || (action == null && "GET".equals(r.method) && r.has(P_EMAIL)))
		{
			return ok(validate(r.get(P_EMAIL)));
		}
		if (USER_CREATE.equals(action))
		{
			Map<String, Object> problems = validate(r.get(P_EMAIL));
			String password = r.get(P_PASSWORD), first = r.get(P_FIRST);
			if (!problems.isEmpty())
			{
				return error(400, ((List<String>) problems.get("Email")).get(0));
			}
			if (password == null || password.length() < 6)
			{
				return error(400, "The password needs at least 6 characters");
			}
			if (first == null || first.trim().isEmpty())
			{
				return error(400, "Please enter your first name");
			}
			Map<String, Object> user = newUser(first.trim(), value(r.get(P_LAST), "").trim(), r.get(P_EMAIL), password);
			Map<String, Object> venue = places.get(r.get(P_VENUE));
			if (venue != null && cities.containsKey(s(venue, "CityID")))
			{
				Map<String, Object> city = cities.get(venue.get("CityID"));
				Map<String, Object> guide = newGuide(user, city, "My " + city.get("Name") + " guide", false);
				addPlace(guide, id(venue), id(user));
			}
			return signIn(user);
		}
		if (USER_RESET.equals(action))
		{
			Map<String, Object> user = userByEmail(r.get(P_EMAIL));
			if (user == null)
			{
				return error(404, "No account uses the e-mail address " + r.get(P_EMAIL));
			}
			user.put("ResetToken", Long.toHexString(mRandom.nextLong()));
			return ok(map("Message", "A link to reset your password was sent to " + user.get("Email")));
		}
		if ("RemoveDevice".equals(action))
		{
			// The request names the device, so no session is needed (a log out clears the cookie before it is sent).
			for (Map<String, Object> user : users.values())
			{
				List<Map<String, Object>> devices = (List<Map<String, Object>>) user.getOrDefault("Devices", new ArrayList<>());
				devices.removeIf(d -> String.valueOf(d.get("DeviceID")).equals(r.get("DeviceID")));
			}
			return ok(map("Success", true));
		}
		if (r.user == null)
		{
			return unauthorized();
		}
		if ("GET".equals(r.method))
		{
			return ok(me(r.user));
		}
		List<Map<String, Object>> devices = list(r.user, "Devices");
		if ("AddDevice".equals(action))
		{
			devices.removeIf(d -> String.valueOf(d.get("DeviceID")).equals(r.get("DeviceID")));
			if (r.get("DeviceID") != null)
			{
				devices.add(map("DeviceType", value(r.get("DeviceType"), "android"), "DeviceID", r.get("DeviceID")));
			}
			return ok(map("Success", true, "Devices", devices.size()));
		}
		if (r.get("ID") != null && !r.get("ID").equals(id(r.user)))
		{
			return error(403, "You can only change your own profile");
		}
		try
		{
			userOperation(action, r.params, r.user);
		}
		catch (RuntimeException e)
		{
			return error(400, e.getMessage());
		}
		Part image = r.files.get("ImageUpload"), cover = r.files.get("CoverImageUpload");
		if (image != null)
		{
			r.user.put("ImageID", id(newImage(image, "User", id(r.user), r.user)));
		}
		if (cover != null)
		{
			r.user.put("CoverImageID", id(newImage(cover, "User", id(r.user), r.user)));
		}
		return ok(me(r.user));
	}

	private Map<String, Object> validate(String email)
	{
		Map<String, Object> result = new LinkedHashMap<>();
		if (!validEmail(email))
		{
			result.put("Email", list("Please enter a valid e-mail address"));
		}
		else if (userByEmail(email) != null)
		{
			result.put("Email", list("This e-mail address is already registered"));
		}
		return result;
	}

	private static boolean validEmail(String email)
	{
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
	}

	private Map<String, Object> newUser(String first, String last, String email, String password)
	{
		String handle = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", "").toLowerCase(), userName = handle;
		for (int n = 2; userByName(userName) != null; n++)
		{
			userName = handle + n;
		}
		Map<String, Object> user = map("Class", "User", "ID", nextID(), "FirstName", first, "LastName", last, "Email", email,
				"UserName", userName, "FeedInterval", 24, "RequireNewAgreement", false);
		putIf(user, "Password", password);
		users.put(id(user), user);
		return user;
	}

	private Map<String, Object> userByEmail(String email)
	{
		for (Map<String, Object> user : users.values())
		{
			if (email != null && email.equalsIgnoreCase(String.valueOf(user.get("Email"))))
			{
				return user;
			}
		}
		return null;
	}

	private Map<String, Object> userByName(String userName)
	{
		for (Map<String, Object> user : users.values())
		{
			if (userName.equalsIgnoreCase(String.valueOf(user.get("UserName"))))
			{
				return user;
			}
		}
		return null;
	}

	/** Users who share a guide with this user. */
	private Set<String> connectionIDs(Map<String, Object> user)
	{
		Set<String> ids = new LinkedHashSet<>();
		for (Map<String, Object> guide : guides.values())
		{
			if (isMember(guide, user))
			{
				ids.add(s(guide, "OwnerID"));
				ids.addAll(ids(guide, "Travelers"));
			}
		}
		ids.remove(id(user));
		ids.retainAll(users.keySet());
		return ids;
	}

	/** A user as others see him: no user name (that marks the current user), no e-mail. */
	private Map<String, Object> publicUser(Map<String, Object> user)
	{
		Map<String, Object> out = map("Class", "User", "ID", id(user));
		for (String field : USER_FIELDS)
		{
			putIf(out, field, user.get(field));
		}
		out.put("Social", flag(user, "Social"));
		putIf(out, "ImageID", user.get("ImageID"));
		putIf(out, "Image", imagePath(s(user, "ImageID")));
		putIf(out, "CoverImageID", user.get("CoverImageID"));
		putIf(out, "CoverImage", imagePath(s(user, "CoverImageID")));
		return out;
	}

	/** The current user with his own guides, favourite guides, cities and the users he shares guides with. */
	private Map<String, Object> me(Map<String, Object> user)
	{
		Map<String, Object> out = publicUser(user);
		for (String field : new String[] { "UserName", "Email", "BirthYear", "BornDate", "RefCode" })
		{
			putIf(out, field, user.get(field));
		}
		putIf(out, "RefCode", user.get("Ref"));
		out.put("FeedInterval", Integer.valueOf(value(s(user, "FeedInterval"), "0")));
		out.put("RequireNewAgreement", flag(user, "RequireNewAgreement"));
		List<Object> own = new ArrayList<>(), favorites = new ArrayList<>(), friends = new ArrayList<>();
		Set<String> cityIDs = new LinkedHashSet<>();
		for (Map<String, Object> guide : guides.values())
		{
			if (isMember(guide, user))
			{
				own.add(partialGuide(guide, user));
				cityIDs.add(s(guide, "CityID"));
			}
		}
		for (String guideID : ids(user, "Favorites"))
		{
			Map<String, Object> guide = guides.get(guideID);
			if (guide != null && isVisible(guide, user))
			{
				favorites.add(partialGuide(guide, user));
				cityIDs.add(s(guide, "CityID"));
			}
		}
		for (String id : connectionIDs(user))
		{
			friends.add(publicUser(users.get(id)));
		}
		out.put("Guides", own);
		out.put("FavoriteGuides", favorites);
		out.put("Cities", new ArrayList<>(cityIDs));
		out.put("Friends", friends);
		return out;
	}

	private void userOperation(String action, Map<String, String> post, Map<String, Object> user)
	{
		if ("AcceptAgreement".equals(action))
		{
			user.put("RequireNewAgreement", false);
			return;
		}
		if (!"Update".equals(action))
		{
			throw new IllegalArgumentException("Unknown user action " + action);
		}
		String email = post.get("Email");
		if (email != null && !email.equalsIgnoreCase(s(user, "Email")))
		{
			Map<String, Object> problems = validate(email);
			if (!problems.isEmpty())
			{
				throw new IllegalArgumentException(((List<String>) problems.get("Email")).get(0));
			}
			user.put("Email", email);
		}
		for (String field : new String[] { "FirstName", "LastName", "BirthYear", "City", "Country", "Ref" })
		{
			putIf(user, field, post.get(field));
		}
		if (post.get("FeedInterval") != null)
		{
			user.put("FeedInterval", Integer.valueOf(post.get("FeedInterval")));
		}
	}

	// ---- cities ----

	private Resp city(Req r) throws IOException
	{
		Map<String, Object> city = cities.get(r.get("id"));
		if ("POST".equals(r.method))
		{
			String action = r.get("Action");
			if (city == null || !("BeginDownload".equals(action) || "EndDownload".equals(action)))
			{
				return error(city == null ? 404 : 400, city == null ? "No city " + r.get("id") : "Unknown city action " + action);
			}
			downloads.add(map("CityID", id(city), "Action", action, "UserID", r.user == null ? null : id(r.user), "At", now()));
			return ok(map("Success", true));
		}
		if (r.has("id"))
		{
			return city == null ? error(404, "No city " + r.get("id")) : ok(cityDetails(city, r.user));
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> c : limit(new ArrayList<>(cities.values()), r.get("limit")))
		{
			out.add(cityBrief(c));
		}
		return ok(out);
	}

	/** A city for the cities list: its images, area names and a hash of its content. */
	private Map<String, Object> cityBrief(Map<String, Object> city)
	{
		Map<String, Object> out = new LinkedHashMap<>(city);
		out.remove("GuideGroupings");
		List<Object> areaNames = new ArrayList<>(), gallery = new ArrayList<>(), guideIDs = new ArrayList<>();
		for (Map<String, Object> area : (List<Map<String, Object>>) city.getOrDefault("Areas", new ArrayList<>()))
		{
			areaNames.add(area.get("Name"));
		}
		for (String imageID : ids(city, "Images"))
		{
			putIf(gallery, image(imageID));
		}
		for (Map<String, Object> guide : featuredGuides(id(city)))
		{
			guideIDs.add(id(guide));
		}
		out.put("Areas", areaNames);
		out.put("Images", gallery);
		out.put("Guides", guideIDs);
		putIf(out, "Image", imagePath(s(city, "ImageID")));
		putIf(out, "Thumbnail", scaledPath(s(city, "ImageID"), 320));
		putIf(out, "SecondaryImage", imagePath(s(city, "SecondaryImageID")));
		out.put("HashCode", contentHash(city));
		return out;
	}

	/** One city: featured guides, facet terms of its places, groupings, guide owners and images. */
	private Map<String, Object> cityDetails(Map<String, Object> city, Map<String, Object> me)
	{
		Map<String, Object> out = cityBrief(city);
		List<Object> featured = new ArrayList<>(), owners = new ArrayList<>(), terms = new ArrayList<>(), groupings = new ArrayList<>();
		Set<String> ownerIDs = new LinkedHashSet<>(), termIDs = new LinkedHashSet<>();
		for (Map<String, Object> guide : featuredGuides(id(city)))
		{
			featured.add(partialGuide(guide, me));
			ownerIDs.add(s(guide, "OwnerID"));
		}
		for (String id : ownerIDs)
		{
			putIf(owners, users.containsKey(id) ? publicUser(users.get(id)) : null);
		}
		for (Map<String, Object> place : cityPlaces(id(city), null))
		{
			termIDs.addAll(ids(place, "FacetTerms"));
		}
		for (String id : termIDs)
		{
			putIf(terms, facetTerms.get(id));
		}
		for (Map<String, Object> grouping : (List<Map<String, Object>>) city.getOrDefault("GuideGroupings", new ArrayList<>()))
		{
			List<String> items = new ArrayList<>();
			for (String guideID : (List<String>) grouping.get("items"))
			{
				if (guides.containsKey(guideID) && isVisible(guides.get(guideID), me))
				{
					items.add(guideID);
				}
			}
			groupings.add(map("Class", "GuideGrouping", "ID", grouping.get("ID"), "name", grouping.get("name"), "items", items));
		}
		out.put("Guides", featured);
		out.put("FacetTerms", terms);
		out.put("GuideGrouping", groupings);
		out.put("Users", owners);
		return out;
	}

	/** Changes whenever what a download of the city stores changes. */
	private String contentHash(Map<String, Object> city)
	{
		StringBuilder content = new StringBuilder(String.valueOf(city));
		for (Map<String, Object> guide : featuredGuides(id(city)))
		{
			content.append(guide).append(guideComments(guide));
		}
		for (Map<String, Object> place : cityPlaces(id(city), null))
		{
			content.append(place);
			for (Map<String, Object> rating : ratings.values())
			{
				if (typePlaceID(place).equals(rating.get("ObjectID")))
				{
					content.append(rating);
				}
			}
		}
		return Integer.toHexString(content.toString().hashCode());
	}

	// ---- guides ----

	private Resp guide(Req r) throws IOException
	{
		if ("POST".equals(r.method))
		{
			if (r.user == null)
			{
				return unauthorized();
			}
			Map<String, Object> guide = guides.get(r.get("ID"));
			if (guide == null || !isMember(guide, r.user))
			{
				return error(guide == null ? 404 : 403, "You can't change this guide");
			}
			Part image = r.files.get("ImageUpload");
			if (!"Update".equals(r.get("Action")) || image == null)
			{
				return error(400, "Send Action=Update with an ImageUpload file");
			}
			guide.put("ImageID", id(newImage(image, "Stay", id(guide), r.user)));
			guide.put("UpdatedAt", now());
			return ok(partialGuide(guide, r.user));
		}
		if (r.has("hotlist"))
		{
			return hotList(r);
		}
		Map<String, Object> guide = guides.get(r.get("id"));
		if (guide == null || !isVisible(guide, r.user))
		{
			return error(404, "No guide " + r.get("id"));
		}
		return ok(fullGuide(guide, r.user));
	}

	/** Public guides ranked by favourites, comments and places; 202 while nothing can be ranked. */
	private Resp hotList(Req r) throws IOException
	{
		List<Map<String, Object>> hot = new ArrayList<>();
		for (Map<String, Object> guide : guides.values())
		{
			if (flag(guide, "IsPublic") && !ids(guide, "Places").isEmpty())
			{
				hot.add(guide);
			}
		}
		if (hot.isEmpty())
		{
			Resp resp = ok(map("Message", "The hot list is being prepared"));
			resp.status = 202;
			return resp;
		}
		hot.sort(Comparator.comparingInt((Map<String, Object> g) -> -heat(g)).thenComparingInt(g -> -intOf(g.get("UpdatedAt"))));
		return ok(guidesAndOwners(limit(hot, "20"), r.user));
	}

	private int heat(Map<String, Object> guide)
	{
		return 3 * favoriteCount(guide) + guideComments(guide).size() + ids(guide, "Places").size();
	}

	private int favoriteCount(Map<String, Object> guide)
	{
		int count = 0;
		for (Map<String, Object> user : users.values())
		{
			count += ids(user, "Favorites").contains(id(guide)) ? 1 : 0;
		}
		return count;
	}

	private List<Object> guidesAndOwners(List<Map<String, Object>> list, Map<String, Object> me)
	{
		List<Object> out = new ArrayList<>();
		Set<String> owners = new LinkedHashSet<>();
		for (Map<String, Object> guide : list)
		{
			out.add(partialGuide(guide, me));
			owners.add(s(guide, "OwnerID"));
		}
		for (String id : owners)
		{
			putIf(out, users.containsKey(id) ? publicUser(users.get(id)) : null);
		}
		return out;
	}

	private List<Map<String, Object>> featuredGuides(String cityID)
	{
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> guide : guides.values())
		{
			if (cityID.equals(guide.get("CityID")) && flag(guide, "Featured"))
			{
				out.add(guide);
			}
		}
		return out;
	}

	private boolean isMember(Map<String, Object> guide, Map<String, Object> user)
	{
		return user != null && (id(user).equals(guide.get("OwnerID")) || ids(guide, "Travelers").contains(id(user)));
	}

	private boolean isVisible(Map<String, Object> guide, Map<String, Object> user)
	{
		return flag(guide, "Featured") || flag(guide, "IsPublic") || isMember(guide, user);
	}

	/** A guide as lists show it: places, travelers and adders by ID. */
	private Map<String, Object> partialGuide(Map<String, Object> guide, Map<String, Object> me)
	{
		Map<String, Object> out = map("Class", "Stay", "ID", id(guide));
		for (String field : new String[] { "Title", "Description", "Tagline", "CityID", "OwnerID", "Theme", "StartAt", "EndAt",
				"ImageAverageColor" })
		{
			putIf(out, field, guide.get(field));
		}
		for (String field : new String[] { "Featured", "EditorChoice", "Highlighted", "IsPublic" })
		{
			out.put(field, flag(guide, field));
		}
		List<String> placeIDs = ids(guide, "Places"), addedBy = new ArrayList<>();
		for (String placeID : placeIDs)
		{
			addedBy.add(value((String) map(guide, "AddedBy").get(placeID), s(guide, "OwnerID")));
		}
		out.put("Items", placeIDs.size());
		out.put("UpdatedAt", intOf(guide.get("UpdatedAt")));
		out.put("Places", new ArrayList<>(placeIDs));
		out.put("AddedBy", addedBy);
		out.put("Travelers", new ArrayList<>(ids(guide, "Travelers")));
		if (isMember(guide, me))
		{
			out.put("DeletedPlaces", new ArrayList<>(ids(guide, "DeletedPlaces")));
		}
		putIf(out, "ImageID", guide.get("ImageID"));
		putIf(out, "Image", imagePath(s(guide, "ImageID")));
		putIf(out, "Thumbnail", scaledPath(s(guide, "ImageID"), 320));
		return out;
	}

	/** A guide with its places (each with its adder and its comments in this guide), travelers, comments and image. */
	private Map<String, Object> fullGuide(Map<String, Object> guide, Map<String, Object> me)
	{
		Map<String, Object> out = partialGuide(guide, me);
		List<Object> placeList = new ArrayList<>(), travelers = new ArrayList<>(), guideComments = new ArrayList<>();
		List<Map<String, Object>> all = guideComments(guide);
		for (String placeID : ids(guide, "Places"))
		{
			Map<String, Object> place = places.get(placeID);
			if (place == null)
			{
				continue;
			}
			Map<String, Object> p = fullPlace(place, me);
			p.put("AddedBy", value((String) map(guide, "AddedBy").get(placeID), s(guide, "OwnerID")));
			List<Object> placeComments = new ArrayList<>();
			for (Map<String, Object> comment : all)
			{
				if (typePlaceID(place).equals(comment.get("ObjectID")))
				{
					placeComments.add(comment(comment));
				}
			}
			p.put("Comments", placeComments);
			placeList.add(p);
		}
		for (Map<String, Object> comment : all)
		{
			if (comment.get("ObjectID") == null)
			{
				guideComments.add(comment(comment));
			}
		}
		for (String travelerID : ids(guide, "Travelers"))
		{
			putIf(travelers, users.containsKey(travelerID) ? publicUser(users.get(travelerID)) : null);
		}
		out.put("Places", placeList);
		out.put("Travelers", travelers);
		out.put("Comments", guideComments);
		putIf(out, "Owner", users.containsKey(s(guide, "OwnerID")) ? publicUser(users.get(s(guide, "OwnerID"))) : null);
		List<Object> gallery = new ArrayList<>();
		putIf(gallery, image(s(guide, "ImageID")));
		out.put("Images", gallery);
		return out;
	}

	private List<Map<String, Object>> guideComments(Map<String, Object> guide)
	{
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> comment : comments.values())
		{
			if (id(guide).equals(comment.get("GuideID")))
			{
				out.add(comment);
			}
		}
		return out;
	}

	private Map<String, Object> comment(Map<String, Object> comment)
	{
		Map<String, Object> out = map("Class", "Comment", "ID", id(comment), "Guide", comment.get("GuideID"));
		for (String field : new String[] { "ObjectID", "Remarks", "Commenter", "Rating", "CreatedBy" })
		{
			putIf(out, field, comment.get(field));
		}
		out.put("User", comment.get("CreatedBy"));
		out.put("Visited", flag(comment, "Visited"));
		out.put("CreatedAt", String.valueOf(intOf(comment.get("CreatedAt"))));
		out.put("UpdatedAt", String.valueOf(intOf(comment.getOrDefault("UpdatedAt", comment.get("CreatedAt")))));
		return out;
	}

	private Map<String, Object> newGuide(Map<String, Object> owner, Map<String, Object> city, String title, boolean isPublic)
	{
		Map<String, Object> guide = map("Class", "Stay", "ID", nextID(), "CityID", id(city), "OwnerID", id(owner), "Title", title,
				"Featured", false, "IsPublic", isPublic, "CreatedAt", now(), "UpdatedAt", now(), "InviteCode",
				Long.toHexString(mRandom.nextLong() >>> 16), "Travelers", list(id(owner)));
		guides.put(id(guide), guide);
		return guide;
	}

	private void addPlace(Map<String, Object> guide, String placeID, String userID)
	{
		if (!places.containsKey(placeID))
		{
			throw new IllegalArgumentException("No place " + placeID);
		}
		if (!ids(guide, "Places").contains(placeID))
		{
			ids(guide, "Places").add(placeID);
			map(guide, "AddedBy").put(placeID, userID);
		}
		ids(guide, "DeletedPlaces").remove(placeID);
	}

	// ---- places ----

	private Resp place(Req r) throws IOException
	{
		if (r.has("id"))
		{
			Map<String, Object> place = places.get(r.get("id"));
			if (place == null || !isVisiblePlace(place, r.user) || (r.get("class") != null && !r.get("class").equals(place.get("Class"))))
			{
				return error(404, "No place " + r.get("class") + "-" + r.get("id"));
			}
			return ok(fullPlace(place, r.user));
		}
		if (r.has("recommended"))
		{
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> place : cityPlaces(r.get("city"), r.user))
			{
				if (flag(place, "IsRecommended"))
				{
					out.add(fullPlace(place, r.user));
					for (Map<String, Object> rating : placeRatings(place, "all"))
					{
						out.add(rating(rating));
					}
				}
			}
			return ok(out);
		}
		if (r.get("city") == null || !cities.containsKey(r.get("city")))
		{
			return error(404, "No city " + r.get("city"));
		}
		List<Map<String, Object>> list = cityPlaces(r.get("city"), r.user);
		if (r.get("fields") != null)
		{
			return compact(list, r.get("fields").split(","), r.user);
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> place : limit(list, r.get("limit")))
		{
			out.add(fullPlace(place, r.user));
		}
		return ok(map("Total", list.size(), "Places", out));
	}

	/** The tab-separated compact list: one place a line, the requested columns in order. */
	private Resp compact(List<Map<String, Object>> list, String[] fields, Map<String, Object> me)
	{
		StringBuilder text = new StringBuilder();
		for (Map<String, Object> place : list)
		{
			Map<String, Object> full = (Map<String, Object>) absolute(fullPlace(place, me));
			for (int i = 0; i < fields.length; i++)
			{
				String field = fields[i].trim(), cell;
				if (field.equals("Areas") || field.equals("FacetTerms"))
				{
					StringBuilder entries = new StringBuilder();
					for (String id : ids(place, field))
					{
						String name = field.equals("Areas") ? areaName(s(place, "CityID"), id) : s(facetTerms.getOrDefault(id, new HashMap<>()), "Name");
						entries.append(entries.length() > 0 ? "\u001e" : "").append(id).append('\u001f').append(value(name, ""));
					}
					cell = entries.toString();
				}
				else
				{
					Object v = full.get(field);
					cell = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v == null ? "" : String.valueOf(v);
				}
				text.append(i > 0 ? "\t" : "").append(cell.replaceAll("[\t\r\n]", " "));
			}
			text.append('\n');
		}
		Resp resp = new Resp();
		resp.body = text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		resp.type = "text/plain; charset=utf-8";
		return resp;
	}

	/** The city's places that this user may see, best ranked first. */
	private List<Map<String, Object>> cityPlaces(String cityID, Map<String, Object> me)
	{
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> place : places.values())
		{
			if ((cityID == null || cityID.equals(place.get("CityID"))) && isVisiblePlace(place, me))
			{
				out.add(place);
			}
		}
		out.sort(Comparator.comparingDouble((Map<String, Object> p) -> -rank(p)).thenComparing(p -> s(p, "Name")));
		return out;
	}

	/** StayRank is a score, highest first; places without one come last. */
	private static double rank(Map<String, Object> place)
	{
		double rank = doubleOf(s(place, "StayRank"));
		return Double.isNaN(rank) ? -Double.MAX_VALUE : rank;
	}

	/** User places marked private are seen by their owner only. */
	private boolean isVisiblePlace(Map<String, Object> place, Map<String, Object> me)
	{
		if (!"private".equals(place.get("Access")) || (me != null && id(me).equals(place.get("OwnerID"))))
		{
			return true;
		}
		for (Map<String, Object> guide : guides.values())
		{
			if (isMember(guide, me) && ids(guide, "Places").contains(id(place)))
			{
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> fullPlace(Map<String, Object> place, Map<String, Object> me)
	{
		Map<String, Object> out = map("Class", place.get("Class"), "ID", id(place));
		for (String field : PLACE_FIELDS)
		{
			putIf(out, field, place.get(field));
		}
		for (String field : new String[] { "IsLandmark", "IsHighlight", "IsRecommended" })
		{
			out.put(field, flag(place, field));
		}
		out.put("Flag", intOf(place.get("Flag")));
		out.put("PublicUrl", value(s(place, "PublicUrl"), mBase + "/places/" + id(place)));
		out.put("CreatedAt", intOf(place.get("CreatedAt")));
		out.put("UpdatedAt", intOf(place.getOrDefault("UpdatedAt", place.get("CreatedAt"))));
		Map<String, Object> category = categories.get(s(place, "CategoryID"));
		putIf(out, "Category", category == null ? null : category.get("PluralName"));
		Map<String, Object> city = cities.get(s(place, "CityID"));
		putIf(out, "City", city == null ? null : city.get("Name"));
		List<Object> areaNames = new ArrayList<>(), gallery = new ArrayList<>();
		for (String areaID : ids(place, "Areas"))
		{
			putIf(areaNames, areaName(s(place, "CityID"), areaID));
		}
		for (String imageID : ids(place, "Images"))
		{
			putIf(gallery, image(imageID));
		}
		out.put("Areas", areaNames);
		out.put("FacetTerms", new ArrayList<>(ids(place, "FacetTerms")));
		out.put("Images", gallery);
		String imageID = ids(place, "Images").isEmpty() ? null : ids(place, "Images").get(0);
		putIf(out, "ImageID", imageID);
		putIf(out, "Image", imagePath(imageID));
		putIf(out, "Thumbnail", imageID == null ? place.get("Thumbnail") : scaledPath(imageID, 160));
		putIf(out, "ThumbnailLarge", scaledPath(imageID, 320));
		putIf(out, "ThumbnailXLarge", scaledPath(imageID, 640));
		int brandReviews = 0;
		for (Map<String, Object> rating : placeRatings(place, "brand"))
		{
			brandReviews += value(s(rating, "Remarks"), "").trim().isEmpty() ? 0 : 1;
		}
		out.put("BrandReviewsCount", brandReviews);
		for (Map<String, Object> rating : placeRatings(place, "all"))
		{
			if (me != null && id(me).equals(rating.get("CreatedBy")))
			{
				out.put("UserRating", String.valueOf(rating.get("Rating")));
				putIf(out, "UserRemarks", rating.get("Remarks"));
			}
		}
		return out;
	}

	private String areaName(String cityID, String areaID)
	{
		Map<String, Object> city = cities.get(cityID);
		for (Map<String, Object> area : city == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) city.getOrDefault("Areas", new ArrayList<>()))
		{
			if (areaID.equals(String.valueOf(area.get("ID"))))
			{
				return s(area, "Name");
			}
		}
		return null;
	}

	private static String typePlaceID(Map<String, Object> place)
	{
		return place.get("Class") + "-" + id(place);
	}

	/** A "Class-ID" (or a bare ID) to the place. */
	private Map<String, Object> placeOf(String typePlaceID)
	{
		if (typePlaceID == null)
		{
			return null;
		}
		String id = typePlaceID.substring(typePlaceID.indexOf('-') + 1);
		return id.contains(":") ? places.get(id.substring(0, id.indexOf(':'))) : places.get(id);
	}

	// ---- ratings ----

	private Resp rating(Req r) throws IOException
	{
		String userType = value(r.get("UserType"), "all");
		List<Map<String, Object>> list = new ArrayList<>();
		if (r.get("ObjectID") != null)
		{
			Map<String, Object> place = placeOf(r.get("ObjectID"));
			if (place == null)
			{
				return error(404, "No place " + r.get("ObjectID"));
			}
			list.addAll(placeRatings(place, userType));
		}
		else if (r.get("CityID") != null)
		{
			for (Map<String, Object> place : cityPlaces(r.get("CityID"), r.user))
			{
				list.addAll(placeRatings(place, userType));
			}
		}
		else
		{
			return error(400, "Send ObjectID or CityID");
		}
		List<Object> out = new ArrayList<>();
		Set<String> authors = new LinkedHashSet<>();
		for (Map<String, Object> rating : list)
		{
			out.add(rating(rating));
			authors.add(s(rating, "CreatedBy"));
		}
		for (String id : authors)
		{
			putIf(out, users.containsKey(id) ? publicUser(users.get(id)) : null);
		}
		return ok(out);
	}

	/** A place's ratings, newest first: all, by brand accounts, or by normal accounts. */
	private List<Map<String, Object>> placeRatings(Map<String, Object> place, String userType)
	{
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> rating : ratings.values())
		{
			Map<String, Object> author = users.get(s(rating, "CreatedBy"));
			boolean brand = author != null && !value(s(author, "BrandName"), "").isEmpty();
			if (typePlaceID(place).equals(rating.get("ObjectID"))
					&& ("all".equals(userType) || ("brand".equals(userType) == brand)))
			{
				out.add(rating);
			}
		}
		out.sort(Comparator.comparingInt((Map<String, Object> x) -> -intOf(x.get("UpdatedAt"))));
		return out;
	}

	private Map<String, Object> rating(Map<String, Object> rating)
	{
		Map<String, Object> author = users.getOrDefault(s(rating, "CreatedBy"), new HashMap<>());
		return map("Class", "StayRating", "ID", id(rating), "ObjectID", rating.get("ObjectID"), "Rating", rating.get("Rating"),
				"Remarks", value(s(rating, "Remarks"), ""), "CreatedAt", String.valueOf(intOf(rating.get("CreatedAt"))),
				"CreatedBy", rating.get("CreatedBy"), "User", rating.get("CreatedBy"), "Commenter",
				(value(s(author, "FirstName"), "") + " " + value(s(author, "LastName"), "")).trim(), "Visited",
				flag(rating, "Visited"), "UpdatedAt", String.valueOf(intOf(rating.get("UpdatedAt"))), "UpdatedBy",
				rating.get("CreatedBy"));
	}

	// ---- discover, search, find, suggest ----

	/** Sections of cities and of each city's best guides; 202 while there is nothing to show. */
	private Resp discover(Req r) throws IOException
	{
		List<Object> sections = new ArrayList<>();
		List<Map<String, Object>> cityList = new ArrayList<>(cities.values());
		cityList.sort(Comparator.comparingInt((Map<String, Object> c) -> -publicGuides(id(c), r.user).size()));
		List<Object> cityItems = new ArrayList<>();
		for (Map<String, Object> city : cityList)
		{
			cityItems.add(cityBrief(city));
		}
		if (!cityItems.isEmpty())
		{
			sections.add(map("Type", "City", "Title", "Popular cities", "Items", cityItems));
		}
		for (Map<String, Object> city : cityList)
		{
			List<Object> items = new ArrayList<>();
			for (Map<String, Object> guide : limit(publicGuides(id(city), r.user), "10"))
			{
				items.add(partialGuide(guide, r.user));
			}
			if (!items.isEmpty())
			{
				sections.add(map("Type", "Guide", "Title", "Best of " + city.get("Name"), "Items", items));
			}
		}
		if (sections.isEmpty())
		{
			Resp resp = ok(map("Message", "Discover content is being prepared"));
			resp.status = 202;
			return resp;
		}
		return ok(map("sections", sections));
	}

	/** Featured and public guides of a city (all cities for null), featured and most favoured first. */
	private List<Map<String, Object>> publicGuides(String cityID, Map<String, Object> me)
	{
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> guide : guides.values())
		{
			if ((cityID == null || cityID.equals(guide.get("CityID"))) && (flag(guide, "Featured") || flag(guide, "IsPublic")))
			{
				out.add(guide);
			}
		}
		out.sort(Comparator.comparingInt((Map<String, Object> g) -> flag(g, "Featured") ? 0 : 1)
				.thenComparingInt(g -> -favoriteCount(g)).thenComparingInt(g -> -intOf(g.get("UpdatedAt"))));
		return out;
	}

	private Resp search(Req r) throws IOException
	{
		String keyword = r.get("keyword"), city = r.get("city");
		if (r.has("object"))
		{
			keyword = htmlDecode(keyword);
			Map<String, Object> out = new LinkedHashMap<>();
			for (String object : r.get("object").split(","))
			{
				List<Object> found = new ArrayList<>();
				if (object.equals("city"))
				{
					for (Map<String, Object> c : cities.values())
					{
						if (matches(keyword, c.get("Name"), c.get("Tagline"), c.get("Continent")))
						{
							found.add(cityBrief(c));
						}
					}
				}
				else if (object.equals("stay"))
				{
					for (Map<String, Object> guide : guideMatches(keyword, city, r.user))
					{
						found.add(partialGuide(guide, r.user));
					}
				}
				else if (object.equals("user"))
				{
					for (Map<String, Object> user : userMatches(keyword, r.user))
					{
						found.add(publicUser(user));
					}
				}
				else if (object.equals("place"))
				{
					for (Map<String, Object> place : placeMatches(keyword, city, null, r, r.user))
					{
						found.add(fullPlace(place, r.user));
					}
				}
				out.put(object.equals("city") ? "cities" : object + "s", map("Objects", found));
			}
			return ok(out);
		}
		if (r.has("v2"))
		{
			List<Object> out = new ArrayList<>();
			if (!r.has("onlygoogle"))
			{
				for (Map<String, Object> place : limit(placeMatches(keyword, city, r.get("type"), r, r.user), r.get("limit")))
				{
					out.add(fullPlace(place, r.user));
				}
			}
			return ok(out);
		}
		if ("-2".equals(r.get("type")))
		{
			return ok(limit(addresses(keyword, city, r.user), r.get("limit")));
		}
		return ok(guidesAndOwners(limit(guideMatches(keyword, city, r.user), value(r.get("limit"), "16")), r.user));
	}

	private List<Map<String, Object>> guideMatches(String keyword, String cityID, Map<String, Object> me)
	{
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> guide : publicGuides(cityID, me))
		{
			if (matches(keyword, guide.get("Title"), guide.get("Description"), guide.get("Tagline")))
			{
				out.add(guide);
			}
		}
		return out;
	}

	private List<Map<String, Object>> userMatches(String keyword, Map<String, Object> me)
	{
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> user : users.values())
		{
			if (user != me && matches(keyword, user.get("FirstName") + " " + user.get("LastName"), user.get("UserName"),
					user.get("BrandName")))
			{
				out.add(user);
			}
		}
		return out;
	}

	/** Places of a city (all cities for null) by keyword, category, and distance when lat, lon and radius are sent; nearest first when a position is sent. */
	private List<Map<String, Object>> placeMatches(String keyword, String cityID, String categoryID, Req r, Map<String, Object> me)
	{
		List<Map<String, Object>> out = new ArrayList<>();
		double lat = doubleOf(r.get("lat")), lon = doubleOf(r.get("lon")), radius = doubleOf(r.get("radius"));
		for (Map<String, Object> place : cityPlaces(cityID, me))
		{
			Map<String, Object> category = categories.getOrDefault(s(place, "CategoryID"), new HashMap<>());
			if (matches(keyword, place.get("Name"), place.get("Tagline"), place.get("Description"), category.get("PluralName"),
					place.get("Tags")) && (categoryID == null || categoryID.equals(place.get("CategoryID")))
					&& (Double.isNaN(radius) || distance(lat, lon, place) <= radius))
			{
				out.add(place);
			}
		}
		if (!Double.isNaN(lat) && !Double.isNaN(lon))
		{
			out.sort(Comparator.comparingDouble(p -> distance(lat, lon, p)));
		}
		return out;
	}

	private List<Object> addresses(String keyword, String cityID, Map<String, Object> me)
	{
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> place : cityPlaces(cityID, me))
		{
			if (place.get("Address") != null && matches(keyword, place.get("Address")))
			{
				out.add(map("Class", "Place", "Address", place.get("Address"), "Latitude", Float.valueOf(s(place, "Latitude")),
						"Longitude", Float.valueOf(s(place, "Longitude")), "SourceName", "stay"));
			}
		}
		return out;
	}

	private Resp find(Req r) throws IOException
	{
		String keyword = htmlDecode(r.get("keyword")), city = r.get("city"), limit = value(r.get("limit"), "50");
		Map<String, Object> out = new LinkedHashMap<>();
		for (String type : value(r.get("types"), "places,addresses,guides,top").split(","))
		{
			List<Object> found = new ArrayList<>();
			if (type.equals("places") || type.equals("top"))
			{
				List<Map<String, Object>> list = placeMatches(keyword, type.equals("top") ? null : city, null, r, r.user);
				for (Map<String, Object> place : limit(list, type.equals("top") ? "5" : limit))
				{
					found.add(fullPlace(place, r.user));
				}
				out.put(type, map("Places", found));
			}
			else if (type.equals("addresses"))
			{
				out.put(type, map("Places", limit(addresses(keyword, city, r.user), limit)));
			}
			else if (type.equals("guides"))
			{
				for (Map<String, Object> guide : limit(guideMatches(keyword, city, r.user), limit))
				{
					found.add(partialGuide(guide, r.user));
				}
				out.put(type, map("Guides", found));
			}
		}
		return ok(out);
	}

	private Resp suggest(Req r) throws IOException
	{
		String keyword = htmlDecode(r.get("Keyword"));
		List<Object> out = new ArrayList<>();
		if ("User".equals(r.get("Type")))
		{
			for (Map<String, Object> user : limit(userMatches(keyword, r.user), "20"))
			{
				out.add(publicUser(user));
			}
			return ok(out);
		}
		String cityID = r.get("City");
		for (String object : value(r.get("Object"), "places,tags,areas,categories").split(","))
		{
			Set<String> names = new LinkedHashSet<>();
			for (Map<String, Object> place : cityPlaces(cityID, r.user))
			{
				if (object.equals("places"))
				{
					names.add(s(place, "Name"));
				}
				else if (object.equals("tags"))
				{
					names.addAll((List<String>) place.getOrDefault("Tags", new ArrayList<>()));
					for (String term : ids(place, "FacetTerms"))
					{
						names.add(s(facetTerms.getOrDefault(term, new HashMap<>()), "Name"));
					}
				}
				else if (object.equals("areas"))
				{
					for (String area : ids(place, "Areas"))
					{
						names.add(areaName(s(place, "CityID"), area));
					}
				}
				else if (object.equals("categories"))
				{
					names.add(s(categories.getOrDefault(s(place, "CategoryID"), new HashMap<>()), "PluralName"));
				}
			}
			if (object.equals("tags") && cities.containsKey(cityID))
			{
				names.addAll((List<String>) cities.get(cityID).getOrDefault("PopularSearches", new ArrayList<>()));
			}
			int count = 0;
			for (String name : names)
			{
				if (name != null && matches(keyword, name) && count++ < 5)
				{
					out.add(map("Class", "Suggestion", "Type", SUGGESTION_TYPES.getOrDefault(object, object), "Name", name));
				}
			}
		}
		return ok(out);
	}

	// ---- images ----

	private Resp image(Req r) throws IOException
	{
		if ("GET".equals(r.method))
		{
			String objectID = r.get("ObjectID");
			String bare = objectID == null ? "" : objectID.substring(objectID.indexOf('-') + 1);
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> image : images.values())
			{
				if (bare.equals(image.get("ObjectID")) && (r.get("ObjectType") == null || r.get("ObjectType").equals(image.get("ObjectType"))))
				{
					out.add(map("ID", id(image), "ObjectType", image.get("ObjectType"), "ObjectID", bare, "OwnerID",
							value(s(image, "OwnerID"), ""), "OwnerName", value(s(image, "OwnerName"), "")));
				}
			}
			return ok(out);
		}
		if (r.user == null)
		{
			return unauthorized();
		}
		if ("Delete".equals(r.get("Action")))
		{
			try
			{
				return ok(map("Success", true, "ID", deleteImage(value(r.get("ID"), r.get("TempID")), r.user)));
			}
			catch (IllegalArgumentException e)
			{
				return error(404, e.getMessage());
			}
		}
		Map<String, Object> place = places.get(r.get("ObjectID"));
		if (!"Upload".equals(r.get("Action")) || place == null)
		{
			return error(place == null ? 404 : 400, place == null ? "No place " + r.get("ObjectID") : "Unknown image action");
		}
		Part file = r.files.get("ImageUpload");
		String url = r.get("ImageUploadURL");
		if (file == null && url != null && url.startsWith(mBase + "/files/images/"))
		{
			Map<String, Object> source = images.get(url.substring((mBase + "/files/images/").length()).replaceAll("\\..*", ""));
			if (source != null && imageBytes.containsKey(id(source)))
			{
				file = new Part();
				file.data = imageBytes.get(id(source));
				file.type = s(source, "ContentType");
				file.fileName = "copy.png";
			}
		}
		if (file == null && url == null)
		{
			return error(400, "Send an ImageUpload file or an ImageUploadURL");
		}
		Map<String, Object> image = file != null ? newImage(file, value(r.get("ObjectType"), s(place, "Class")), id(place), r.user)
				: newImage(null, value(r.get("ObjectType"), s(place, "Class")), id(place), r.user);
		if (file == null)
		{
			image.put("Image", url);
		}
		ids(place, "Images").add(0, id(image));
		return ok(map("ID", id(image)));
	}

	private Map<String, Object> newImage(Part file, String objectType, String objectID, Map<String, Object> owner)
	{
		String id = nextID(), type = file == null ? null : file.type;
		if (file != null && file.data.length > 3 && !String.valueOf(type).startsWith("image/"))
		{
			type = (file.data[0] & 0xff) == 0xff && (file.data[1] & 0xff) == 0xd8 ? "image/jpeg"
					: file.data[1] == 'P' && file.data[2] == 'N' ? "image/png" : file.data[0] == 'G' ? "image/gif" : type;
		}
		String ext = type != null && type.contains("jp") ? ".jpg" : type != null && type.contains("gif") ? ".gif" : ".png";
		Map<String, Object> image = map("Class", "Image", "ID", id, "ObjectType", objectType, "ObjectID", objectID, "OwnerID",
				id(owner), "OwnerName", (value(s(owner, "FirstName"), "") + " " + value(s(owner, "LastName"), "")).trim(),
				"Caption", "", "Color", colorOf(id), "ContentType", type == null ? "image/png" : type, "Image", "/files/images/" + id + ext);
		images.put(id, image);
		if (file != null)
		{
			imageBytes.put(id, file.data);
		}
		return image;
	}

	private String deleteImage(String imageID, Map<String, Object> user)
	{
		Map<String, Object> image = images.get(imageID);
		Map<String, Object> place = image == null ? null : places.get(image.get("ObjectID"));
		if (image == null || !(id(user).equals(image.get("OwnerID")) || (place != null && id(user).equals(place.get("OwnerID")))))
		{
			throw new IllegalArgumentException(image == null ? "No image " + imageID : "Only the image's owner can remove it");
		}
		images.remove(imageID);
		imageBytes.remove(imageID);
		if (place != null)
		{
			ids(place, "Images").remove(imageID);
		}
		return imageID;
	}

	private Map<String, Object> image(String imageID)
	{
		Map<String, Object> image = images.get(imageID);
		if (image == null)
		{
			return null;
		}
		return map("Class", "Image", "ID", imageID, "Image", imagePath(imageID), "Caption", value(s(image, "Caption"), ""),
				"OwnerID", image.get("OwnerID"), "OwnerName", image.get("OwnerName"), "CreditText", image.get("CreditText"));
	}

	private String imagePath(String imageID)
	{
		Map<String, Object> image = imageID == null ? null : images.get(imageID);
		return image == null ? null : value(s(image, "Image"), "/files/images/" + imageID + ".png");
	}

	private String scaledPath(String imageID, int width)
	{
		return imageID == null || !images.containsKey(imageID) ? null : "/api/scaleimage/" + imageID + "/" + width + "x" + (width * 2 / 3) + "/";
	}

	static String colorOf(String name)
	{
		return PALETTE[Math.abs(String.valueOf(name).hashCode() % PALETTE.length)];
	}

	// ---- invites ----

	private Resp invite(Req r) throws IOException
	{
		if (r.user == null)
		{
			return unauthorized();
		}
		String action = r.get("Action");
		if ("GET".equals(r.method))
		{
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> invite : invites.values())
			{
				if (id(r.user).equals(invite.get("ToID")) && "pending".equals(value(s(invite, "Status"), "pending")))
				{
					out.add(invite(invite));
				}
			}
			return ok(out);
		}
		if ("Create".equals(action))
		{
			Map<String, Object> guide = guides.get(r.get("GuideID")), to = users.get(r.get("ToID"));
			if (guide == null || to == null)
			{
				return error(404, guide == null ? "No guide " + r.get("GuideID") : "No user " + r.get("ToID"));
			}
			if (!isMember(guide, r.user))
			{
				return error(403, "Only the guide's owner and travelers can invite");
			}
			if (isMember(guide, to))
			{
				return errorOfType(409, "MemberException", to.get("FirstName") + " already travels with this guide");
			}
			for (Map<String, Object> invite : invites.values())
			{
				if (id(guide).equals(invite.get("StayID")) && id(to).equals(invite.get("ToID")) && "pending".equals(invite.get("Status")))
				{
					return errorOfType(409, "EmailException", "An invitation was already sent to " + to.get("Email"));
				}
			}
			Map<String, Object> invite = map("ID", nextID(), "StayID", id(guide), "ToID", id(to), "FromID", id(r.user), "Email",
					to.get("Email"), "CreatedAt", now(), "UpdatedAt", now(), "Status", "pending", "Message",
					r.user.get("FirstName") + " invited you to the guide " + guide.get("Title"));
			invites.put(id(invite), invite);
			return ok(invite(invite));
		}
		if ("Accept".equals(action) && r.get("InviteCode") != null)
		{
			Map<String, Object> guide = guides.get(r.get("GuideID"));
			if (guide == null || !r.get("InviteCode").equals(guide.get("InviteCode")))
			{
				return error(404, "This invitation code is not valid");
			}
			join(guide, r.user);
			return ok(partialGuide(guide, r.user));
		}
		Map<String, Object> invite = invites.get(r.get("ID"));
		if (invite == null || !id(r.user).equals(invite.get("ToID")) || !"pending".equals(value(s(invite, "Status"), "pending")))
		{
			return error(404, "No open invitation " + r.get("ID"));
		}
		if ("Accept".equals(action) || "Decline".equals(action))
		{
			invite.put("Status", "Accept".equals(action) ? "accepted" : "declined");
			invite.put("UpdatedAt", now());
			if ("Accept".equals(action) && guides.containsKey(s(invite, "StayID")))
			{
				join(guides.get(s(invite, "StayID")), r.user);
			}
			return ok(invite(invite));
		}
		return error(400, "Unknown invite action " + action);
	}

	private void join(Map<String, Object> guide, Map<String, Object> user)
	{
		if (!isMember(guide, user))
		{
			ids(guide, "Travelers").add(id(user));
			guide.put("UpdatedAt", now());
		}
	}

	private Map<String, Object> invite(Map<String, Object> invite)
	{
		Map<String, Object> from = users.getOrDefault(s(invite, "FromID"), new HashMap<>());
		Map<String, Object> out = map("ID", id(invite), "StayID", invite.get("StayID"), "ToID", invite.get("ToID"), "FromID",
				invite.get("FromID"), "Email", invite.get("Email"), "CreatedAt", intOf(invite.get("CreatedAt")), "UpdatedAt",
				intOf(invite.get("UpdatedAt")), "Message", invite.get("Message"));
		putIf(out, "FromUserImage", imagePath(s(from, "ImageID")));
		return out;
	}

	// ---- batch ----

	/** One result per operation, in order; a temporary ID ("%...%") names what an earlier operation created. */
	private Resp batch(Req r) throws IOException
	{
		if (!(r.json instanceof List))
		{
			return error(400, "The batch is a JSON array of {\"Url\",\"Post\"} operations");
		}
		for (Object o : r.user == null ? (List<Object>) r.json : new ArrayList<>())
		{
			// Without a session only issues (feedback, reports) are taken: stored with their e-mail and no creator.
			Object post = o instanceof Map ? ((Map<String, Object>) o).get("Post") : null;
			if (!(post instanceof Map && "/issue".equals(((Map<String, Object>) o).get("Url"))
					&& "create".equals(((Map<String, Object>) post).get("Action"))))
			{
				return unauthorized();
			}
		}
		Map<String, String> temporary = r.user == null ? new HashMap<>() : tempIDs.computeIfAbsent(id(r.user), k -> new HashMap<>());
		List<Object> results = new ArrayList<>();
		for (Object o : (List<Object>) r.json)
		{
			Map<String, Object> result;
			try
			{
				Map<String, Object> op = (Map<String, Object>) o;
				Map<String, String> post = new LinkedHashMap<>();
				String createdAs = null;
				for (Map.Entry<String, Object> e : ((Map<String, Object>) op.get("Post")).entrySet())
				{
					String value = String.valueOf(e.getValue());
					if ((e.getKey().equals("TemporaryID") || e.getKey().equals("ID")) && value.startsWith("%") && !temporary.containsKey(value))
					{
						createdAs = value;
					}
					for (Map.Entry<String, String> t : temporary.entrySet())
					{
						value = value.replace(t.getKey(), t.getValue());
					}
					post.put(e.getKey(), value);
				}
				String id = operation(String.valueOf(op.get("Url")), post, r.user, r.get("city"));
				if (createdAs != null)
				{
					temporary.put(createdAs, id);
				}
				result = map("Success", true, "ID", id);
			}
			catch (RuntimeException e)
			{
				result = map("Success", false, "Message", String.valueOf(e.getMessage()));
			}
			results.add(result);
		}
		return ok(results);
	}

	/** Runs one batch operation and gives the ID of what it made or changed; throws when it can't. */
	private String operation(String url, Map<String, String> post, Map<String, Object> me, String cityID)
	{
		String action = value(post.get("Action"), "");
		String myID = me == null ? null : id(me);
		switch (url + " " + action)
		{
			case "/guide Create":
			{
				Map<String, Object> city = cities.get(value(post.get("City"), cityID));
				if (city == null)
				{
					throw new IllegalArgumentException("No city " + post.get("City"));
				}
				Map<String, Object> guide = newGuide(me, city, value(post.get("Title"), "My " + city.get("Name") + " guide"),
						"public".equals(post.get("Access")));
				putIf(guide, "Description", post.get("Description"));
				for (String entry : csv(post.get("Add")))
				{
					addPlace(guide, placeID(entry), myID);
				}
				return id(guide);
			}
			case "/guide Update":
			{
				Map<String, Object> guide = memberGuide(post.get("ID"), me);
				putIf(guide, "Title", post.get("Title"));
				putIf(guide, "Description", post.get("Description"));
				putIf(guide, "StartAt", post.get("StartAt"));
				putIf(guide, "EndAt", post.get("EndAt"));
				if (post.get("Access") != null)
				{
					guide.put("IsPublic", "public".equals(post.get("Access")));
				}
				for (String entry : csv(post.get("Remove")))
				{
					if (ids(guide, "Places").remove(placeID(entry)) && !ids(guide, "DeletedPlaces").contains(placeID(entry)))
					{
						ids(guide, "DeletedPlaces").add(placeID(entry));
					}
				}
				for (String entry : csv(post.get("Add")))
				{
					addPlace(guide, placeID(entry), myID);
				}
				for (String entry : csv(post.get("Restore")))
				{
					if (ids(guide, "DeletedPlaces").contains(placeID(entry)))
					{
						addPlace(guide, placeID(entry), myID);
					}
				}
				if (post.get("ImageID") != null)
				{
					if (!images.containsKey(post.get("ImageID")))
					{
						throw new IllegalArgumentException("No image " + post.get("ImageID"));
					}
					guide.put("ImageID", post.get("ImageID"));
				}
				guide.put("UpdatedAt", now());
				return id(guide);
			}
			case "/guide Delete":
			{
				Map<String, Object> guide = memberGuide(post.get("ID"), me);
				if (!myID.equals(guide.get("OwnerID")))
				{
					throw new IllegalArgumentException("Only the owner can delete a guide");
				}
				guides.remove(id(guide));
				return id(guide);
			}
			case "/guide ChangeOwner":
			{
				Map<String, Object> guide = memberGuide(post.get("ID"), me);
				String newOwner = post.get("NewOwner");
				if (!myID.equals(guide.get("OwnerID")) || !ids(guide, "Travelers").contains(newOwner))
				{
					throw new IllegalArgumentException("Only the owner can hand a guide to one of its travelers");
				}
				guide.put("OwnerID", newOwner);
				return id(guide);
			}
			case "/guide RemoveTraveler":
			{
				Map<String, Object> guide = memberGuide(post.get("ID"), me);
				String traveler = post.get("TravelerID");
				if (!(myID.equals(guide.get("OwnerID")) || myID.equals(traveler)) || guide.get("OwnerID").equals(traveler)
						|| !ids(guide, "Travelers").remove(traveler))
				{
					throw new IllegalArgumentException("Can't remove traveler " + traveler);
				}
				return id(guide);
			}
			case "/guide Favorite":
			case "/guide Unfavorite":
			{
				Map<String, Object> guide = guides.get(post.get("ID"));
				if (guide == null || !isVisible(guide, me))
				{
					throw new IllegalArgumentException("No guide " + post.get("ID"));
				}
				ids(me, "Favorites").remove(id(guide));
				if (action.equals("Favorite"))
				{
					ids(me, "Favorites").add(id(guide));
				}
				return id(guide);
			}
			case "/place AddToGuide":
			{
				Map<String, Object> guide = memberGuide(post.get("GuideID"), me);
				if (value(post.get("Name"), "").trim().isEmpty())
				{
					throw new IllegalArgumentException("A place needs a name");
				}
				Map<String, Object> place = map("Class", "Place", "ID", nextID(), "CityID", guide.get("CityID"), "OwnerID", myID,
						"SourceName", value(post.get("SourceName"), "user"), "Access", value(post.get("Access"), "private"),
						"CreatedAt", now(), "UpdatedAt", now());
				editPlace(place, post);
				places.put(id(place), place);
				addPlace(guide, id(place), myID);
				guide.put("UpdatedAt", now());
				return id(place);
			}
			case "/place Update":
			{
				Map<String, Object> place = places.get(post.get("ID"));
				if (place == null || !myID.equals(place.get("OwnerID")))
				{
					throw new IllegalArgumentException("Only the place's owner can change it");
				}
				editPlace(place, post);
				putIf(place, "Access", post.get("Access"));
				place.put("UpdatedAt", now());
				return id(place);
			}
			case "/place Suggest":
			{
				if (value(post.get("Name"), "").trim().isEmpty() || !cities.containsKey(post.get("CityID")))
				{
					throw new IllegalArgumentException("A suggestion needs a name and a city");
				}
				Map<String, Object> suggestion = new LinkedHashMap<String, Object>(post);
				suggestion.put("ID", nextID());
				suggestion.put("CreatedBy", myID);
				suggestions.put(s(suggestion, "ID"), suggestion);
				return s(suggestion, "ID");
			}
			case "/comment Create":
			{
				Map<String, Object> guide = guides.get(post.get("GuideID"));
				if (guide == null || !isVisible(guide, me))
				{
					throw new IllegalArgumentException("No guide " + post.get("GuideID"));
				}
				Map<String, Object> place = placeOf(post.get("PlaceID"));
				if (post.get("PlaceID") != null && place == null)
				{
					throw new IllegalArgumentException("No place " + post.get("PlaceID"));
				}
				Map<String, Object> comment = map("Class", "Comment", "ID", nextID(), "GuideID", id(guide), "ObjectID",
						place == null ? null : typePlaceID(place), "Remarks", value(post.get("Remarks"), ""), "Commenter",
						value(post.get("Commenter"), (me.get("FirstName") + " " + value(s(me, "LastName"), "")).trim()), "Visited",
						"true".equals(post.get("Visited")), "CreatedBy", myID, "CreatedAt", now());
				putIf(comment, "Rating", post.get("Rating") == null ? null : number(post.get("Rating")));
				comments.put(id(comment), comment);
				guide.put("UpdatedAt", now());
				return id(comment);
			}
			case "/comment Delete":
			{
				Map<String, Object> comment = comments.get(post.get("ID"));
				Map<String, Object> guide = comment == null ? null : guides.get(comment.get("GuideID"));
				if (comment == null || !(myID.equals(comment.get("CreatedBy")) || (guide != null && myID.equals(guide.get("OwnerID")))))
				{
					throw new IllegalArgumentException("Can't remove comment " + post.get("ID"));
				}
				comments.remove(id(comment));
				return id(comment);
			}
			case "/image Delete":
				return deleteImage(value(post.get("ID"), post.get("TempID")), me);
			case "/user Update":
			case "/user AcceptAgreement":
				userOperation(action, post, me);
				return myID;
			case "/rating Save":
			{
				Map<String, Object> place = placeOf(post.get("ObjectID"));
				Object rating = number(value(post.get("Rating"), ""));
				if (place == null || !(rating instanceof Number) || ((Number) rating).doubleValue() < 1 || ((Number) rating).doubleValue() > 5)
				{
					throw new IllegalArgumentException("A rating is 1 to 5 for a known place");
				}
				Map<String, Object> saved = null;
				for (Map<String, Object> existing : ratings.values())
				{
					if (myID.equals(existing.get("CreatedBy")) && typePlaceID(place).equals(existing.get("ObjectID")))
					{
						saved = existing;
					}
				}
				if (saved == null)
				{
					saved = map("Class", "StayRating", "ID", nextID(), "ObjectID", typePlaceID(place), "CreatedBy", myID, "CreatedAt", now());
					ratings.put(id(saved), saved);
				}
				saved.put("Rating", rating);
				saved.put("Remarks", value(post.get("Remarks"), ""));
				saved.put("UpdatedAt", now());
				return id(saved);
			}
			case "/issue create":
			{
				Map<String, Object> issue = new LinkedHashMap<String, Object>(post);
				issue.put("ID", nextID());
				putIf(issue, "CreatedBy", myID);
				issues.put(s(issue, "ID"), issue);
				return s(issue, "ID");
			}
			default:
				throw new IllegalArgumentException("Unknown operation " + url + " " + action);
		}
	}

	private Map<String, Object> memberGuide(String guideID, Map<String, Object> me)
	{
		Map<String, Object> guide = guides.get(guideID);
		if (guide == null || !isMember(guide, me))
		{
			throw new IllegalArgumentException(guide == null ? "No guide " + guideID : "Not your guide " + guideID);
		}
		return guide;
	}

	private void editPlace(Map<String, Object> place, Map<String, String> post)
	{
		for (String field : PLACE_EDIT_FIELDS)
		{
			putIf(place, field, field.equals("Thumbnail") && !value(post.get(field), "").startsWith("http") ? null : post.get(field));
		}
	}

	/** "Venue-12" or "Venue-12:guideID" to "12". */
	private static String placeID(String entry)
	{
		String id = entry.substring(entry.indexOf('-') + 1);
		return id.contains(":") ? id.substring(0, id.indexOf(':')) : id;
	}

	// ---- small helpers ----

	String nextID()
	{
		return String.valueOf(++mSequence);
	}

	static int now()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	static String id(Map<String, Object> m)
	{
		return String.valueOf(m.get("ID"));
	}

	static String s(Map<String, Object> m, String key)
	{
		Object v = m.get(key);
		return v == null ? null : String.valueOf(v);
	}

	static String value(String v, String fallback)
	{
		return v == null ? fallback : v;
	}

	static boolean flag(Map<String, Object> m, String key)
	{
		Object v = m.get(key);
		return Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
	}

	static int intOf(Object v)
	{
		try
		{
			return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	static double doubleOf(String v)
	{
		try
		{
			return v == null ? Double.NaN : Double.parseDouble(v);
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
	}

	/** "4" to 4, "4.5" to 4.5, anything else stays text. */
	static Object number(String v)
	{
		try
		{
			double d = Double.parseDouble(v);
			return d == Math.rint(d) ? (Object) (int) d : (Object) d;
		}
		catch (NumberFormatException e)
		{
			return v;
		}
	}

	static List<String> ids(Map<String, Object> m, String key)
	{
		return list(m, key);
	}

	static <T> List<T> list(Map<String, Object> m, String key)
	{
		Object v = m.get(key);
		if (!(v instanceof List))
		{
			v = new ArrayList<T>();
			m.put(key, v);
		}
		return (List<T>) v;
	}

	static List<Object> list(Object... items)
	{
		return new ArrayList<Object>(java.util.Arrays.asList(items));
	}

	static Map<String, Object> map(Map<String, Object> m, String key)
	{
		Object v = m.get(key);
		if (!(v instanceof Map))
		{
			v = new LinkedHashMap<String, Object>();
			m.put(key, v);
		}
		return (Map<String, Object>) v;
	}

	/** A map of the given keys and values, leaving out null values. */
	static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			putIf(m, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	static void putIf(Map<String, Object> m, String key, Object v)
	{
		if (v != null)
		{
			m.put(key, v);
		}
	}

	static void putIf(List<Object> l, Object v)
	{
		if (v != null)
		{
			l.add(v);
		}
	}

	static List<String> csv(String s)
	{
		List<String> out = new ArrayList<>();
		for (String part : value(s, "").split(","))
		{
			if (!part.trim().isEmpty())
			{
				out.add(part.trim());
			}
		}
		return out;
	}

	/** The first limit items; -1, a missing or a bad limit gives all. */
	static <T> List<T> limit(List<T> list, String limit)
	{
		int n = intOf(limit);
		return n <= 0 || n >= list.size() ? list : new ArrayList<>(list.subList(0, n));
	}

	/** Whether every word of the keyword is in one of the texts, ignoring case and accents; no keyword matches all. */
	static boolean matches(String keyword, Object... texts)
	{
		if (keyword == null || keyword.trim().isEmpty())
		{
			return true;
		}
		StringBuilder all = new StringBuilder();
		for (Object text : texts)
		{
			all.append(' ').append(text == null ? "" : plain(String.valueOf(text)));
		}
		for (String word : plain(keyword).trim().split("\\s+"))
		{
			if (!all.toString().contains(word))
			{
				return false;
			}
		}
		return true;
	}

	private static String plain(String s)
	{
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}

	/** Undoes TextUtils.htmlEncode (the app encodes the keywords of find, global search and suggest). */
	static String htmlDecode(String s)
	{
		if (s == null)
		{
			return null;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("&#(\\d+);").matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
		}
		m.appendTail(out);
		return out.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Metres from lat, lon to the place (haversine); infinite without coordinates. */
	static double distance(double lat, double lon, Map<String, Object> place)
	{
		double plat = doubleOf(s(place, "Latitude")), plon = doubleOf(s(place, "Longitude"));
		if (Double.isNaN(lat) || Double.isNaN(lon) || Double.isNaN(plat) || Double.isNaN(plon))
		{
			return Double.POSITIVE_INFINITY;
		}
		double dLat = Math.toRadians(plat - lat), dLon = Math.toRadians(plon - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(plat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
