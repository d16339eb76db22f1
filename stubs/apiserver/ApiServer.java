/*
 * Stands in for the app's API server (Api.HOST_LOGIN, Api.HOST_HTML5 and Api.HOST_VERSION_CHECK), which
 * no run can reach: a JDK HttpServer on 127.0.0.1 (free port, in-process) that answers every path the app
 * calls, computed from the seed data in seed.json (class path) and from what was sent. It keeps the run's
 * state: logins and their auth tokens, passwords, SMS codes, profile, bank card, consultations and uploads.
 * It also serves the images, voice clips, the APK and plain H5 pages that its replies point at.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * start() loads seed.json into id-keyed maps, makes a temp upload folder and binds a free loopback
 * port; pointApiAtThis() must then run so the app's calls land here, and stop() ends the server
 * and deletes the uploads. Requests pass one at a time through serve, which merges query and body
 * (urlencoded or multipart) into one map that route dispatches by path. A Refusal gives a 200
 * reply with status "error"; any other exception gives a 500. Login hands out an auth token that
 * later calls send back, consultations go from status 2 through 3 (in a specialist's room) to 4,
 * and other GET paths render H5 pages for lastUser.
 */
public class ApiServer {
	private static final String RECEIVE = "com.galriza.specdoctor.action.RECEIVE_CONSULTATION";
	private static final String MY_INFO = "com.galriza.specdoctor.action.MY_INFO";
	/** Every page defines addAudio (AudioPopwindow calls it) and reaches the app's JS bridge, whatever its name. */
	private static final String JS = "function addAudio(file,relativeFile,time){var d=document.createElement('div');"
			+ "d.className='audio';d.setAttribute('data-file',relativeFile);var a=document.createElement('audio');"
			+ "a.controls=true;a.src=file;d.appendChild(a);d.appendChild(document.createTextNode(' '+time+'\"'));"
			+ "document.getElementById('audios').appendChild(d);}\n"
			+ "function bridge(){for(var k in window){try{var o=window[k];if(o&&typeof o.startActivity=='function')return o;}catch(e){}}return null;}\n"
			+ "function go(action,extras){var b=bridge();if(b)b.startActivity(action,false,btoa(unescape(encodeURIComponent(JSON.stringify(extras)))));}\n"
			+ "function chat(id,name){var b=bridge();if(b)b.startChat(id,name);}";

	private final HttpServer server;
	private final String base;
	private final File uploads;
	private final JSONObject seed;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> doctors = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> patients = new LinkedHashMap<String, JSONObject>();
	private final TreeMap<Integer, JSONObject> consultations = new TreeMap<Integer, JSONObject>();
	private final Map<String, String> auths = new HashMap<String, String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>(), smsSent = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	/** The user of the latest login: the H5 pages carry no auth, so they show this user's data. */
	private String lastUser;
	/** How many callback entries a login reply carries: a login may name no site or several. */
	public int callbacks = 1;

	private ApiServer() throws IOException, JSONException {
		seed = new JSONObject(new String(ApiServer.class.getResourceAsStream("seed.json").readAllBytes(), UTF_8));
		index(users, "users");
		index(doctors, "doctors");
		index(patients, "patients");
		JSONArray cs = seed.getJSONArray("consultations");
		for (int i = 0; i < cs.length(); i++)
			consultations.put(cs.getJSONObject(i).getInt("id"), cs.getJSONObject(i));
		uploads = Files.createTempDirectory("apiserver-uploads").toFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	public static ApiServer start() {
		try {
			return new ApiServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	public String baseUrl() {
		return base;
	}

	public void pointApiAtThis() {
		com.galriza.specdoctor.network.Api.HOST_LOGIN = base;
		com.galriza.specdoctor.network.Api.HOST_HTML5 = base;
		com.galriza.specdoctor.network.Api.HOST_VERSION_CHECK = base + "/api/GetAPPVersion";
	}

	public void stop() {
		server.stop(0);
		for (File kind : uploads.listFiles()) {
			for (File f : kind.listFiles())
				f.delete();
			kind.delete();
		}
		uploads.delete();
	}

	/** The last code "sent" to this mobile by smsverify, or null (a reset uses a code up, this still tells it). */
	public synchronized String smsCodeFor(String mobile) {
		return smsSent.get(mobile);
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private static class Refusal extends RuntimeException {
		Refusal(String message) {
			super(message);
		}
	}

	private static class Upload {
		final String name;
		final byte[] data;

		Upload(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}
	}

	private static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private synchronized void serve(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<String, String>();
			Map<String, Upload> files = new HashMap<String, Upload>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data"))
				multipart(body, type, p, files);
			else
				form(new String(body, UTF_8), p);
			r = route(ex.getRequestMethod() + " " + path, path, p, files);
		} catch (Refusal e) {
			r = json(err(e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "application/json; charset=utf-8", err("服务器错误：" + e).toString().getBytes(UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(r.body);
		out.close();
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty() || eq == 0)
				continue;
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
	}

	/** multipart/form-data as loopj sends it: text parts into p, file parts (with a filename) into files. */
	private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, Upload> files) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!b.find())
			throw new Refusal("multipart 缺少 boundary");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h), value = part.substring(h + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!n.find())
				continue;
			if (f.find())
				files.put(n.group(1), new Upload(f.group(1), value.getBytes(ISO_8859_1)));
			else
				p.put(n.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
		}
	}

	private static Reply json(JSONObject o) {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
	}

	// ---------------------------------------------------------------- the app's paths

	private Reply route(String call, String path, Map<String, String> p, Map<String, Upload> f) throws Exception {
		switch (path) {
		case "/api/login.json":
			return json(login(p));
		case "/api/smsverify.json": {
			String mobile = need(p, "mobile", "手机号码");
			if (!mobile.matches("1\\d{10}"))
				throw new Refusal("手机号码格式不正确");
			if (byMobile(mobile) == null)
				throw new Refusal("该手机号码未注册");
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(mobile, code);
			smsSent.put(mobile, code);
			System.out.println("[SMS -> " + mobile + "] 您的验证码是 " + code);
			return json(ok("验证码已发送"));
		}
		case "/api/forget_password.json": {
			String mobile = need(p, "mobile", "手机号码"), verify = need(p, "verify", "验证码");
			String pwd = password(p);
			JSONObject u = byMobile(mobile);
			if (u == null)
				throw new Refusal("该手机号码未注册");
			if (!verify.equals(smsCodes.get(mobile)))
				throw new Refusal("验证码错误");
			smsCodes.remove(mobile);
			u.put("password", pwd);
			return json(ok("密码重置成功"));
		}
		case "/api/set_doctor_password.json": {
			JSONObject u = user(p);
			if (!u.getString("password").equals(need(p, "old_password", "原密码")))
				throw new Refusal("原密码错误");
			u.put("password", password(p));
			return json(ok("修改成功"));
		}
		case "/api/sso_callback":
			uid(p);
			return json(ok("登录成功"));
		case "/api/logout":
			return json(ok("退出成功"));
		case "/api/getavatarbyid": {
			uid(p);
			String id = need(p, "uid", "用户id");
			JSONObject who = users.containsKey(id) ? users.get(id) : doctors.containsKey(id) ? doctors.get(id) : patients.get(id);
			if (who == null)
				throw new Refusal("用户不存在");
			return json(data(o("avatar", url(who.opt("avatar")))));
		}
		case "/api/GetAPPVersion": {
			JSONObject v = seed.getJSONObject("version");
			return json(o("android_specialist_doctor", o("apkVersionCode", v.getString("apkVersionCode"),
					"apkVersionName", v.getString("apkVersionName"), "apkUpdateContent", v.getString("apkUpdateContent"),
					"apkDownloadUrl", base + "/download/" + v.getString("apk"))));
		}
		case "/index.php/api/specialistinfo":
			return json(profile(user(p)));
		case "/index.php/api/UserDeviceInfo":
			user(p).put("device", s(p, "baidu_device"));
			return json(ok("更新成功"));
		case "/index.php/Api/ImTokentGet":
			return json(data(o("token", uid(p) + ":" + token())));
		case "/index.php/api/UpdateSpecialistrUserInfo": {
			JSONObject u = user(p);
			if (!f.containsKey("avatar") && !p.containsKey("speciality") && !p.containsKey("resume"))
				throw new Refusal("没有要修改的资料");
			if (f.containsKey("avatar"))
				u.put("avatar", save("avatar", f.get("avatar")));
			if (p.containsKey("speciality"))
				u.put("speciality", p.get("speciality"));
			if (p.containsKey("resume"))
				u.put("resume", p.get("resume"));
			JSONObject r = data(o("avatar", url(u.opt("avatar")), "speciality", s(u, "speciality"), "resume", s(u, "resume")));
			return json(r.put("message", "修改成功"));
		}
		case "/index.php/api/banklist":
			return json(data(seed.getJSONArray("banks")));
		case "/index.php/apiDoctor/bindingbankcardno": {
			JSONObject u = user(p);
			String address = need(p, "bank_card_address", "开户行"), host = need(p, "bank_card_host", "持卡人");
			String no = need(p, "bank_card_no", "银行卡号").replace(" ", "");
			if (!no.matches("\\d{12,19}"))
				throw new Refusal("银行卡号格式不正确");
			u.put("bank_card_address", address).put("bank_card_no", no).put("bank_card_host", host);
			return json(ok("绑定成功"));
		}
		case "/index.php/api/uploadAudio": {
			uid(p);
			if (!f.containsKey("audio"))
				throw new Refusal("录音文件不能为空");
			String rel = save("audio", f.get("audio"));
			return json(data(o("file", url(rel), "relative_file", rel)));
		}
		case "/ApiDoctor/GetDoctorListByUserId": {
			String me = uid(p);
			JSONArray list = new JSONArray();
			for (String id : need(p, "uids", "uids").split(",")) {
				JSONObject d = doctors.get(id.trim());
				list.put(d == null ? o("doctorId", id.trim(), "doctorName", "", "doctorAvatar", "", "is_consultating", 0, "is_show", 0)
						: o("doctorId", id.trim(), "doctorName", d.getString("realname"), "doctorAvatar", url(d.opt("avatar")),
								"is_consultating", consulting(d, me) ? 1 : 0, "is_show", d.getInt("is_show")));
			}
			return json(data(o("list", list)));
		}
		case "/index.php/apiDoctor/getSpecMsgNums": {
			JSONArray msgs = user(p).optJSONArray("messages");
			int unread = 0;
			for (int i = 0; msgs != null && i < msgs.length(); i++)
				unread += msgs.getJSONObject(i).optBoolean("read") ? 0 : 1;
			return json(data(unread));
		}
		case "/index.php/apihome/consultationRoom": {
			JSONObject c = room(uid(p));
			return json(data(c == null ? new JSONObject() : detail(c)));
		}
		case "/index.php/apihome/consultationInfo":
			uid(p);
			return json(data(detail(consultation(p))));
		case "/index.php/apihome/consultationList":
			return json(data(consultationList(uid(p), p)));
		case "/index.php/apihome/consultationAssign": {
			String me = uid(p);
			JSONObject c = consultation(p);
			if (!"2".equals(s(c, "status")))
				throw new Refusal("该会诊已被接诊或不可接诊");
			if (room(me) != null)
				throw new Refusal("会诊室中已有会诊，请先完成或转诊");
			c.put("status", "3").put("specialist", me);
			return json(ok("接诊成功"));
		}
		case "/index.php/apihome/changeDepartment": {
			JSONObject c = inMyRoom(uid(p), consultation(p));
			String dep = need(p, "department_id", "科室");
			if (department(dep) == null)
				throw new Refusal("科室不存在");
			if (dep.equals(s(c, "department_id")))
				throw new Refusal("当前科室已经是" + department(dep));
			c.put("department_id", dep).put("specialist", "").put("status", "2");
			return json(ok("转诊成功"));
		}
		case "/index.php/apihome/consultationSpeialistCommit": {
			JSONObject c = inMyRoom(uid(p), consultation(p));
			String result = need(p, "result", "诊断结果"), suggestion = need(p, "suggestion", "病情建议");
			String[] names = s(p, "audioName").split(","), lengths = s(p, "audioLength").split(",");
			if (names.length != lengths.length)
				throw new Refusal("录音与时长数目不符");
			JSONArray audio = new JSONArray();
			for (int i = 0; i < names.length; i++)
				if (!names[i].isEmpty())
					audio.put(o("audio", names[i], "size", lengths[i]));
			c.put("result", result).put("suggestion", suggestion).put("specialist_reply", s(p, "specialist_reply"));
			c.put("specialist_audio", audio).put("status", "4");
			return json(ok("提交成功"));
		}
		case "/index.php/apiDoctor/GetCaseUserListOfSpec": {
			String me = uid(p);
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject pa : patients.values())
				if (me.equals(s(pa, "specialist")))
					mine.add(pa);
			JSONArray rows = new JSONArray();
			for (JSONObject pa : page(mine, number(p, "page", 1), number(p, "pageSize", 12))) {
				JSONObject d = doctors.get(s(pa, "doctor"));
				rows.put(o("user_id", s(pa, "id"), "realname", s(pa, "realname"), "gender", s(pa, "gender"), "age", pa.opt("age"),
						"avatar", url(pa.opt("avatar")), "doctor_uid", d == null ? null : s(d, "id"),
						"doctor_name", d == null ? null : s(d, "realname"), "ncd_id", s(pa, "ncd_id"),
						"ncd_name", ncdNames(pa, s(pa, "ncd_id")),
						"need_config", s(pa, "need_config")));
			}
			return json(data(o("data", rows, "total", mine.size())));
		}
		}
		if (path.startsWith("/images/") && path.endsWith(".png"))
			return new Reply(200, "image/png", png(path));
		Matcher clip = Pattern.compile("^/clips/[\\w-]+?(?:_(\\d+)s)?\\.wav$").matcher(path);
		if (clip.find())
			return new Reply(200, "audio/wav", wav(clip.group(1) == null ? 2 : Integer.parseInt(clip.group(1))));
		if (path.equals("/download/" + seed.getJSONObject("version").getString("apk")))
			return new Reply(200, "application/vnd.android.package-archive", apk());
		if (path.startsWith("/uploads/")) {
			File file = new File(uploads, path.substring("/uploads/".length()));
			if (file.isFile() && file.getCanonicalPath().startsWith(uploads.getCanonicalPath() + File.separator))
				return new Reply(200, mime(file.getName()), Files.readAllBytes(file.toPath()));
		}
		if (call.startsWith("GET "))
			return page(path);
		return new Reply(404, "application/json; charset=utf-8", err("接口不存在：" + path).toString().getBytes(UTF_8));
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		String name = need(p, "username", "手机号码"), pwd = need(p, "password", "密码");
		JSONObject u = byMobile(name);
		if (u == null || !u.getString("password").equals(pwd))
			throw new Refusal("用户名或密码错误");
		String auth = token(), id = s(u, "id");
		auths.put(auth, id);
		lastUser = id;
		JSONArray callback = new JSONArray();
		for (int i = 0; i < callbacks; i++)
			callback.put(base.substring("http:".length()) + "/api/sso_callback?auth=" + auth);
		return o("userid", id, "nickname", s(u, "realname"), "avatar", url(u.opt("avatar")), "telphone", s(u, "mobile"),
				"auth", auth, "modelid", u.getInt("modelid"), "callback", callback);
	}

	private JSONObject profile(JSONObject u) throws JSONException {
		JSONObject r = o("user_id", u.getInt("id"), "status", s(u, "status"), "avatar", url(u.opt("avatar")),
				"doctor_grade", gradeName(u.optInt("doctor_grade")));
		for (String k : new String[] { "realname", "mobile", "hospital_name", "department_name", "speciality", "resume",
				"bank_card_address", "bank_card_no", "bank_card_host" })
			r.put(k, s(u, k));
		return r;
	}

	private JSONArray consultationList(String me, Map<String, String> p) throws JSONException {
		String[][] filters = { { "patient_user_id", "patient" }, { "doctor_user_id", "doctor" }, { "specialist_user_id", "specialist" } };
		boolean any = false;
		for (String[] fl : filters)
			any |= !s(p, fl[0]).isEmpty();
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject c : consultations.values()) {
			boolean match = any || me.equals(s(c, "specialist"));
			for (String[] fl : filters)
				match &= s(p, fl[0]).isEmpty() || s(p, fl[0]).equals(s(c, fl[1]));
			if (match)
				hits.add(c);
		}
		Collections.sort(hits, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("create_time"), a.optLong("create_time"));
			}
		});
		JSONArray rows = new JSONArray();
		for (JSONObject c : page(hits, number(p, "pageNo", 1), number(p, "pageSize", 12)))
			rows.put(o("patient", patient(c), "consultation", consultationPart(c)));
		return rows;
	}

	private JSONObject detail(JSONObject c) throws JSONException {
		JSONObject d = doctors.get(s(c, "doctor")), sp = users.get(s(c, "specialist"));
		JSONObject doctor = o("info", o("avatar", url(d.opt("avatar")), "grade", s(d, "grade"), "realname", s(d, "realname")),
				"audio", clips(c, "doctor_audio"), "task_audio", clips(c, "doctor_task_audio"));
		JSONObject specialist = o("audio", clips(c, "specialist_audio"));
		if (sp != null)
			specialist.put("info", o("avatar", url(sp.opt("avatar")), "doctor_grade", s(sp, "doctor_grade"), "realname", s(sp, "realname")));
		return o("patient", patient(c), "doctor", doctor, "specialist", specialist, "consultation", consultationPart(c),
				"gradeArr", seed.getJSONArray("gradeArr"), "departments", seed.getJSONArray("departments"));
	}

	private JSONObject patient(JSONObject c) throws JSONException {
		JSONObject pa = patients.get(s(c, "patient"));
		// A patient's ncd_case goes out as the seed has it (an array or JSON null), [] when it has none.
		return o("info", o("avatar", url(pa.opt("avatar")), "realname", s(pa, "realname"), "gender", s(pa, "gender"), "age", pa.opt("age")),
				"reason", s(c, "reason"), "ncd_case", pa.has("ncd_case") ? pa.opt("ncd_case") : new JSONArray(), "ncd_id", s(pa, "ncd_id"));
	}

	private JSONObject consultationPart(JSONObject c) throws JSONException {
		JSONArray images = new JSONArray(), seedImages = c.optJSONArray("images");
		for (int i = 0; seedImages != null && i < seedImages.length(); i++)
			images.put(o("src", url(seedImages.getString(i))));
		JSONObject r = o("id", s(c, "id"), "reason_type", c.optString("reason_type", "1"), "patient_user_id", s(c, "patient"),
				"doctor_user_id", s(c, "doctor"), "specialist_user_id", s(c, "specialist"), "department_id", s(c, "department_id"),
				"department", department(s(c, "department_id")), "summary_img", images,
				"doctor_task_audio", clips(c, "doctor_task_audio"));
		for (String k : new String[] { "status", "summary", "target", "doctor_question", "result", "suggestion",
				"specialist_reply", "doctor_explain", "create_time" })
			r.put(k, s(c, k));
		return r;
	}

	private JSONArray clips(JSONObject c, String key) throws JSONException {
		JSONArray r = new JSONArray(), a = c.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			r.put(o("audio", url(a.getJSONObject(i).getString("audio")), "size", s(a.getJSONObject(i), "size")));
		return r;
	}

	private boolean consulting(JSONObject doctor, String me) {
		for (JSONObject c : consultations.values())
			if ("3".equals(s(c, "status")) && me.equals(s(c, "specialist")) && s(doctor, "id").equals(s(c, "doctor")))
				return true;
		return false;
	}

	// ---------------------------------------------------------------- H5 pages

	private Reply page(String path) throws JSONException {
		String[] seg = path.split("/");
		Map<String, String> kv = new HashMap<String, String>();
		for (int i = 4; i + 1 < seg.length; i += 2)
			kv.put(seg[i], seg[i + 1]);
		String key = seg.length > 3 && "index.php".equals(seg[1]) ? seg[2] + "/" + seg[3] : path;
		JSONObject me = lastUser == null ? null : users.get(lastUser);
		StringBuilder b = new StringBuilder();
		if (path.equals("/notification/view") || path.equals("/specialist/withdrawal_list") || key.equals("specialist/ladder")) {
			if (me == null)
				return html(401, "请先登录", "<p>请先登录</p>");
			if (path.equals("/notification/view")) {
				b.append("<ul id=\"messages\">");
				JSONArray msgs = me.optJSONArray("messages");
				for (int i = 0; msgs != null && i < msgs.length(); i++)
					b.append("<li>").append(msgs.getJSONObject(i).optBoolean("read") ? "" : "[未读] ")
							.append(esc(s(msgs.getJSONObject(i), "text"))).append("</li>");
				b.append("</ul><h4>会诊邀请</h4><ul id=\"invitations\">");
				for (JSONObject c : consultations.values())
					if ("2".equals(s(c, "status")) && s(me, "department_name").equals(department(s(c, "department_id"))))
						b.append("<li>").append(esc(s(patients.get(s(c, "patient")), "realname"))).append("：").append(esc(s(c, "reason")))
								.append("（").append(esc(s(doctors.get(s(c, "doctor")), "realname"))).append("医生申请）")
								.append(" <button onclick=\"go('").append(RECEIVE).append("',{id:'").append(s(c, "id"))
								.append("'})\">查看</button></li>");
				return html(200, "我的消息", b.append("</ul>").toString());
			}
			if (path.equals("/specialist/withdrawal_list")) {
				String no = s(me, "bank_card_no");
				b.append("<p>").append(esc(s(me, "realname"))).append(no.isEmpty() ? "：未绑定银行卡" : "：" + esc(s(me, "bank_card_address"))
						+ " 尾号" + no.substring(Math.max(0, no.length() - 4)) + " " + esc(s(me, "bank_card_host"))).append("</p><table>");
				JSONArray w = me.optJSONArray("withdrawals");
				for (int i = 0; w != null && i < w.length(); i++)
					b.append("<tr><td>").append(esc(s(w.getJSONObject(i), "time"))).append("</td><td>").append(esc(s(w.getJSONObject(i), "amount")))
							.append("元</td><td>").append(esc(s(w.getJSONObject(i), "state"))).append("</td></tr>");
				return html(200, "账户记录", b.append("</table>").toString());
			}
			List<JSONObject> specs = new ArrayList<JSONObject>();
			for (JSONObject u : users.values())
				if (u.optInt("modelid") == 13 && "1".equals(s(u, "status")))
					specs.add(u);
			Collections.sort(specs, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject c) {
					return answered(s(c, "id")) - answered(s(a, "id"));
				}
			});
			b.append("<p>我已完成会诊 ").append(answered(lastUser)).append(" 次</p><ol>");
			for (JSONObject u : specs)
				b.append("<li>").append(esc(s(u, "realname"))).append(" ").append(answered(s(u, "id"))).append("次</li>");
			return html(200, "我的成就", b.append("</ol>").toString());
		}
		if (key.equals("specialist/index")) {
			JSONObject u = users.get(s(kv, "user_id"));
			if (u == null || u.optInt("modelid") != 13)
				return html(404, "专家不存在", "<p>专家不存在</p>");
			b.append(img(u)).append("<p>").append(esc(s(u, "realname"))).append(" ").append(gradeName(u.optInt("doctor_grade")))
					.append("</p><p>").append(esc(s(u, "hospital_name"))).append(" ").append(esc(s(u, "department_name")))
					.append("</p><p>擅长：").append(esc(s(u, "speciality"))).append("</p><p>简介：").append(esc(s(u, "resume")))
					.append("</p><p>完成会诊 ").append(answered(s(u, "id"))).append(" 次</p>");
			if (s(u, "id").equals(lastUser))
				b.append("<button onclick=\"go('").append(MY_INFO).append("',{})\">编辑资料</button>");
			return html(200, "专家主页", b.toString());
		}
		if (key.equals("doctor/otherViewDoctor")) {
			JSONObject d = doctors.get(s(kv, "user_id"));
			if (d == null)
				return html(404, "医生不存在", "<p>医生不存在</p>");
			b.append(img(d)).append("<p>").append(esc(s(d, "realname"))).append(" ").append(gradeName(d.optInt("grade")))
					.append("</p><p>").append(esc(s(d, "hospital"))).append("</p><button onclick=\"chat(")
					.append(esc(JSONObject.quote(s(d, "id")))).append(",").append(esc(JSONObject.quote(s(d, "realname"))))
					.append(")\">发消息</button>");
			return html(200, "医生详情", b.toString());
		}
		JSONObject pa = patients.get(s(kv, "patient_id"));
		if (key.startsWith("patient/") && pa == null)
			return html(404, "会员不存在", "<p>会员不存在</p>");
		if (key.equals("patient/SpecialistViewPatient")) {
			JSONObject d = doctors.get(s(pa, "doctor"));
			b.append(img(pa)).append("<p>").append(esc(s(pa, "realname"))).append(" ").append("1".equals(s(pa, "gender")) ? "男" : "女")
					.append(" ").append(s(pa, "age").isEmpty() ? "0" : s(pa, "age")).append("岁</p><p>慢病：").append(ncdNames(pa, null))
					.append("</p><p>签约医生：").append(d == null ? "无" : esc(s(d, "realname"))).append("</p><ul>");
			for (JSONObject c : consultations.values())
				if (s(pa, "id").equals(s(c, "patient")))
					b.append("<li>").append(esc(s(c, "reason"))).append(" · ")
							.append(seed.getJSONArray("statusNames").optString(c.optInt("status") - 1)).append("</li>");
			return html(200, "会员详情", b.append("</ul>").toString());
		}
		if (key.equals("patient/DoctorViewPatient") && "1".equals(s(kv, "redirect"))) {
			String ncd = ncdNames(pa, s(kv, "ncd_id"));
			if (ncd.isEmpty())
				return html(404, "慢病不存在", "<p>慢病不存在</p>");
			b.append("<p>").append(esc(s(pa, "realname"))).append("：").append(ncd).append("</p><p>随访方案：")
					.append("1".equals(s(pa, "need_config")) ? "已配置" : "未配置").append("</p>");
			return html(200, "慢病随访", b.toString());
		}
		if (key.equals("patient/DoctorViewPatient") && "2".equals(s(kv, "redirect"))) {
			JSONObject c = null;
			try {
				c = consultations.get(Integer.valueOf(s(kv, "i_id")));
			} catch (NumberFormatException e) {
			}
			if (c == null || !s(pa, "id").equals(s(c, "patient")))
				return html(404, "会诊不存在", "<p>会诊不存在</p>");
			b.append("<p>").append(esc(s(pa, "realname"))).append("：").append(esc(s(c, "reason"))).append("</p><p>病情摘要：")
					.append(esc(s(c, "summary"))).append("</p><p>会诊目的：").append(esc(s(c, "target"))).append("</p>");
			JSONArray images = c.optJSONArray("images");
			for (int i = 0; images != null && i < images.length(); i++)
				b.append("<img width=\"64\" src=\"").append(esc(url(images.getString(i)).toString())).append("\">");
			return html(200, "慢病详情", b.toString());
		}
		return html(404, "页面不存在", "<p>页面不存在</p>");
	}

	private Reply html(int code, String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title><script>" + JS + "</script></head><body><h3>" + esc(title) + "</h3>" + body
				+ "<div id=\"audios\"></div></body></html>";
		return new Reply(code, "text/html; charset=utf-8", page.getBytes(UTF_8));
	}

	private String img(JSONObject who) {
		Object u = url(who.opt("avatar"));
		return u == JSONObject.NULL ? "" : "<img width=\"64\" src=\"" + esc(u.toString()) + "\">";
	}

	private String ncdNames(JSONObject pa, String onlyId) throws JSONException {
		StringBuilder b = new StringBuilder();
		JSONArray ncd = pa.optJSONArray("ncd_case");
		for (int i = 0; ncd != null && i < ncd.length(); i++)
			if (onlyId == null || onlyId.equals(s(ncd.getJSONObject(i), "id")))
				b.append(b.length() > 0 ? "、" : "").append(esc(s(ncd.getJSONObject(i), "name")));
		return b.toString();
	}

	private int answered(String specialist) {
		int n = 0;
		for (JSONObject c : consultations.values())
			n += c.optInt("status") >= 4 && specialist.equals(s(c, "specialist")) ? 1 : 0;
		return n;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- helpers

	private void index(Map<String, JSONObject> map, String key) throws JSONException {
		JSONArray a = seed.getJSONArray(key);
		for (int i = 0; i < a.length(); i++)
			map.put(s(a.getJSONObject(i), "id"), a.getJSONObject(i));
	}

	private JSONObject byMobile(String mobile) {
		for (JSONObject u : users.values())
			if (mobile.equals(s(u, "mobile")))
				return u;
		return null;
	}

	private String uid(Map<String, String> p) {
		String id = auths.get(s(p, "auth"));
		if (id == null)
			throw new Refusal("请重新登录");
		return id;
	}

	private JSONObject user(Map<String, String> p) {
		return users.get(uid(p));
	}

	private JSONObject consultation(Map<String, String> p) {
		JSONObject c = null;
		try {
			c = consultations.get(Integer.valueOf(need(p, "id", "会诊编号").trim()));
		} catch (NumberFormatException e) {
		}
		if (c == null)
			throw new Refusal("会诊不存在");
		return c;
	}

	/** The consultation in the specialist's room (status 3), of which there is one at most; null when empty. */
	private JSONObject room(String me) {
		for (JSONObject c : consultations.values())
			if ("3".equals(s(c, "status")) && me.equals(s(c, "specialist")))
				return c;
		return null;
	}

	private static JSONObject inMyRoom(String me, JSONObject c) {
		if (!"3".equals(s(c, "status")) || !me.equals(s(c, "specialist")))
			throw new Refusal("该会诊不在您的会诊室中");
		return c;
	}

	private String department(String id) throws JSONException {
		JSONArray deps = seed.getJSONArray("departments");
		for (int i = 0; i < deps.length(); i++)
			if (s(deps.getJSONObject(i), "id").equals(id))
				return s(deps.getJSONObject(i), "title");
		return id.isEmpty() ? "" : null;
	}

	private String gradeName(int grade) {
		return seed.optJSONArray("gradeArr").optString(grade - 1, "");
	}

	private static String need(Map<String, String> p, String key, String label) {
		String v = p.get(key);
		if (v == null || v.trim().isEmpty())
			throw new Refusal(label + "不能为空");
		return v;
	}

	private static String password(Map<String, String> p) {
		String pwd = need(p, "new_password", "新密码");
		if (pwd.length() < 6)
			throw new Refusal("密码不能少于6位");
		return pwd;
	}

	private static int number(Map<String, String> p, String key, int fallback) {
		try {
			return Math.max(1, Integer.parseInt(s(p, key).trim()));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.min(all.size(), (page - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static String s(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	/** A field as text: "" when missing or JSON null. */
	private static String s(JSONObject o, String key) {
		Object v = o == null ? null : o.opt(key);
		return v == null || v == JSONObject.NULL ? "" : v.toString();
	}

	/** A served address for a path the seed or an upload names ("images/x.png"); JSON null stays null. */
	private Object url(Object rel) {
		if (rel == null || rel == JSONObject.NULL)
			return JSONObject.NULL;
		String r = rel.toString();
		return r.isEmpty() || r.startsWith("http") ? r : base + "/" + r;
	}

	private static JSONObject o(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		return o;
	}

	private static JSONObject ok(String message) throws JSONException {
		return o("status", "ok", "message", message);
	}

	private static JSONObject data(Object data) throws JSONException {
		return o("status", "ok", "data", data);
	}

	private static JSONObject err(String message) {
		try {
			return o("status", "error", "message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	private String save(String kind, Upload u) throws IOException {
		String ext = u.name.lastIndexOf('.') < 0 ? "" : u.name.substring(u.name.lastIndexOf('.')).replaceAll("[^.\\w]", "");
		String rel = kind + "/" + token().substring(0, 16) + ext;
		File f = new File(uploads, rel);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), u.data);
		return "uploads/" + rel;
	}

	private static String mime(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".amr") ? "audio/amr" : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
	}

	/** A 48x48 PNG in a colour of its name, with a white diagonal. */
	private static byte[] png(String name) throws IOException {
		int size = 48, rgb = (name.hashCode() & 0x7f7f7f) + 0x202020;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				int c = Math.abs(x - y) < 4 ? 0xffffff : rgb;
				raw.write(c >> 16 & 255);
				raw.write(c >> 8 & 255);
				raw.write(c & 255);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(ISO_8859_1));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(ISO_8859_1));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** A mono 8 kHz 8-bit WAV of a 440 Hz tone, that many seconds long. */
	private static byte[] wav(int seconds) {
		int rate = 8000, n = rate * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(ISO_8859_1)).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
		return b.array();
	}

	/** The newest version's package: a small zip naming its version. */
	private byte[] apk() throws IOException, JSONException {
		JSONObject v = seed.getJSONObject("version");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("META-INF/version.txt"));
		zip.write(("versionCode=" + v.getString("apkVersionCode") + "\nversionName=" + v.getString("apkVersionName") + "\n").getBytes(UTF_8));
		zip.close();
		return out.toByteArray();
	}
}
