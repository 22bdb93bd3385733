/*
 * Talks to a remote panel over HTTP and JSON, and keeps the signed-in session on the device. A
 * Session holds the credentials, the stream base URL and the profile data. acceptSession builds a
 * Session from a login response, save encrypts it with AES-GCM into shared preferences, and the
 * constructor's load restores it. Device identity values are created on first use in the
 * "five_device" preferences and sent with device requests through deviceBody. Requests go through
 * call to StartupReady, while startupOriginalCall performs the HTTP exchange and passes successful
 * responses on to other components.
 */
package com.rennozo.five;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

public class ApiClient {
 /**
  * Mutable holder whose fields default to empty or zero. json and from use the same snake_case
  * keys, so a round trip through JSON keeps all ten fields.
  */
 public static final class Session {
  public String user="";
  public String password="";
  public String token="";
  public String base="";
  public String serverName="";
  public String deviceKey="";
  public String profileName="";
  public long expires=0;
  public int profileId=0;
  public int profileRevision=0;
  public JSONObject json() throws Exception{
   return new JSONObject().put("username",user).put("password",password).put("token",token)
    .put("base_url",base).put("server_name",serverName).put("device_key",deviceKey).put("expires",expires)
    .put("profile_id",profileId).put("profile_name",profileName).put("profile_revision",profileRevision);
  }
  /**
   * Missing keys become empty strings or zero instead of throwing, so a partial object still gives
   * a usable Session.
   */
  public static Session from(JSONObject j){
   Session s=new Session();
   s.user=j.optString("username");
   s.password=j.optString("password");
   s.token=j.optString("token");
   s.base=j.optString("base_url");
   s.serverName=j.optString("server_name");
   s.deviceKey=j.optString("device_key");
   s.expires=j.optLong("expires");
   s.profileId=j.optInt("profile_id");
   s.profileName=j.optString("profile_name");
   s.profileRevision=j.optInt("profile_revision");
   return s;
  }
 }

 /**
  * status is the HTTP code, or 502 when a response fails a local check; kind is the panel's error
  * code and the message is shown to the user.
  */
 public static final class Failure extends Exception {
  public final int status;
  public final String kind;
  Failure(int s,String k,String m){super(m);status=s;kind=k;}
 }

 /**
  * Volatile so other threads see a replaced Session. Readers copy it to a local once, so a
  * concurrent clear cannot null it halfway through a method.
  */
 public volatile Session session;
 private final Context context;

 public ApiClient(Context app){
  // Keeps the application context rather than the caller's context.
  context=app.getApplicationContext();
  // A null result means signed out.
  session=load();
 }

 public static String sha(String v){
  try{
   return hex(MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8)));
  }catch(Exception e){throw new IllegalStateException(e);}
 }

 public static String hex(byte[] b){
  StringBuilder s=new StringBuilder();
  // Masking gives 0..255, so each byte yields exactly two lowercase digits; byte -1 becomes "ff",
  // and a SHA-256 digest becomes 64 characters.
  for(byte x:b)s.append(String.format(Locale.US,"%02x",x&255));
  return s.toString();
 }

 private String legacyDevice(){
  String id=Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
  // A missing ANDROID_ID, or one shorter than 8 characters, falls back to a random UUID that is
  // stored under "id", so later calls return the same hash.
  if(id==null||id.length()<8){
   android.content.SharedPreferences prefs=context.getSharedPreferences("five_device",Context.MODE_PRIVATE);
   id=prefs.getString("id","");
   if(id.isEmpty()){id=UUID.randomUUID().toString();prefs.edit().putString("id",id).apply();}
  }
  return sha("com.rennozo.five:"+id);
 }

 /**
  * Synchronized so two threads cannot each generate and store a different id. commit writes the
  * value before it is returned.
  */
 public synchronized String device(){
  android.content.SharedPreferences prefs=context.getSharedPreferences("five_device",Context.MODE_PRIVATE);
  String v=prefs.getString("installation_id","");
  if(v.isEmpty()){
   // Existing sessions keep their earlier device id; new installs get a random one.
   v=session!=null?legacyDevice():sha(UUID.randomUUID().toString());
   prefs.edit().putString("installation_id",v).commit();
  }
  return v;
 }

 public synchronized String mac(){
  android.content.SharedPreferences prefs=context.getSharedPreferences("five_device",Context.MODE_PRIVATE);
  String v=prefs.getString("mac","");
  if(v.isEmpty()){
   // Five random bytes follow the fixed "02" octet, giving six uppercase octets such as "02:1A:…".
   // This is the shape that registerDevice and acceptSession accept from the panel.
   byte[] m=new byte[5];
   new SecureRandom().nextBytes(m);
   StringBuilder s=new StringBuilder("02");
   for(byte x:m)s.append(String.format(Locale.US,":%02X",x&255));
   v=s.toString();
   prefs.edit().putString("mac",v).commit();
  }
  return v;
 }

 private synchronized String installationSecret(){
  android.content.SharedPreferences prefs=context.getSharedPreferences("five_device",Context.MODE_PRIVATE);
  String v=prefs.getString("secret","");
  if(v.isEmpty()){
   // 32 random bytes, stored as 64 hex characters and created once per installation.
   byte[] s=new byte[32];
   new SecureRandom().nextBytes(s);
   v=hex(s);
   prefs.edit().putString("secret",v).commit();
  }
  return v;
 }

 public String trialIdentity(){
  String id=Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
  // Unlike legacyDevice there is no fallback here, so without a usable ANDROID_ID the trial
  // identity is sent as an empty string.
  if(id==null||id.length()<8)return "";
  return sha("five-trial:"+id);
 }

 /**
  * Each of the first three values may be generated and persisted on its first call.
  */
 private JSONObject deviceBody()throws Exception{
  return new JSONObject()
   .put("device_id",device())
   .put("mac",mac())
   .put("device_secret",installationSecret())
   .put("trial_identity",trialIdentity());
 }

 public JSONObject trialClaim() throws Exception{
  return call("trial_claim",null,deviceBody());
 }

 public String deviceKey(){
  return context.getSharedPreferences("five_device",Context.MODE_PRIVATE)
   .getString("device_key",session==null?"":session.deviceKey);
 }

 public JSONObject registerDevice() throws Exception{
  JSONObject response=call("device_register",null,deviceBody());
  String savedMac=response.optString("mac");
  // The returned mac is checked before anything is saved, so a malformed value never replaces the
  // local one.
  if(!savedMac.matches("02(:[0-9A-F]{2}){5}"))
   throw new Failure(502,"invalid_device","O painel retornou uma identificação inválida.");
  context.getSharedPreferences("five_device",Context.MODE_PRIVATE).edit()
   .putString("mac",savedMac).putString("device_key",response.optString("device_key")).commit();
  return response;
 }

 public JSONObject profiles() throws Exception{
  return call("device_status",null,deviceBody());
 }

 public JSONObject profileLogin(int profileId) throws Exception{
  return call("profile_login",null,deviceBody().put("profile_id",profileId));
 }

 /**
  * Copies the session through a JSON round trip so edits on the copy leave this client untouched.
  * If that fails, both clients share the same Session object; the result is whatever Premium.bind
  * returns.
  */
 public ApiClient snapshot(){
  ApiClient copy=new ApiClient(context);
  try{
   copy.session=session==null?null:Session.from(session.json());
  }catch(Exception e){copy.session=session;}
  return Premium.bind(context,this,copy);
 }

 /**
  * Failure is declared; other checked exceptions pass through without being declared here.
  */
 public JSONObject call(String action,Map values,JSONObject json) throws Failure{
  try{
   // Any throwable, including a ClassCastException from this cast, leaves the method unchanged
   // through rethrow.
   return (JSONObject)StartupReady.call(this,action,values,json);
  }catch(Throwable e){throw rethrow(e);}
 }

 // Rethrows any throwable without declaring it.
 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
  // The cast to T is unchecked under erasure, so the original throwable propagates as is. The
  // return type only lets callers write throw rethrow(e).
  throw (T)thrown;
 }

 public JSONObject startupOriginalCall(String action,Map<String,String> values,JSONObject json) throws Exception{
  // The base URL comes from the "five.panel" system property, falling back to the default; action
  // is always the first query parameter.
  StringBuilder url=new StringBuilder(System.getProperty("five.panel","https://panel.example/five/api.php")+"?action=")
   .append(URLEncoder.encode(action,"UTF-8"));
  // Only the config action sends device_id in the query string.
  if(action.equals("config")) url.append("&device_id=").append(device());
  if(values!=null)for(Map.Entry<String,String>e:values.entrySet())
   url.append('&').append(URLEncoder.encode(e.getKey(),"UTF-8"))
    .append('=').append(URLEncoder.encode(e.getValue(),"UTF-8"));
  HttpURLConnection con=(HttpURLConnection)new URL(url.toString()).openConnection();
  con.setConnectTimeout(10000);
  // Connect timeout is 10 s; read timeout is 70 s for home_highlights, 45 s for trial_claim and 25
  // s for every other action.
  con.setReadTimeout(action.equals("home_highlights")?70000:action.equals("trial_claim")?45000:25000);
  // Redirects are not followed, so a 3xx response is read as the body and then fails the 2xx check
  // below.
  con.setInstanceFollowRedirects(false);
  con.setRequestProperty("Accept","application/json");
  con.setRequestProperty("User-Agent","rennoZoFive/"+BuildInfo.version(context));
  Premium.decorate(context,this,con);
  if(session!=null&&!session.token.isEmpty())
   con.setRequestProperty("Authorization","Bearer "+session.token);
  final JSONObject r;
  try{
   // A JSON body makes the request a fixed-length POST; without one the connection keeps its
   // default GET.
   if(json!=null){
    con.setRequestMethod("POST");con.setDoOutput(true);
    con.setRequestProperty("Content-Type","application/json; charset=utf-8");
    byte[] body=json.toString().getBytes(StandardCharsets.UTF_8);
    con.setFixedLengthStreamingMode(body.length);
    try(OutputStream out=con.getOutputStream()){out.write(body);}
   }
   int code=con.getResponseCode();
   // Codes of 400 and above are read from the error stream, and bodies over 32 MiB are rejected.
   String raw=read(code>=400?con.getErrorStream():con.getInputStream(),32*1024*1024);
   try{r=new JSONObject(raw);}
   catch(Exception invalid){
    // A body that is not JSON becomes a panel_unavailable Failure, with a separate message for
    // 404.
    throw new Failure(code,"panel_unavailable",code==404
     ?"O painel ainda não foi instalado em panel.example/five."
     :"O painel não respondeu corretamente. Tente novamente.");
   }
   // Success needs both a 2xx code and "ok": true; otherwise the panel's error and message fill
   // the Failure.
   if(code<200||code>=300||!r.optBoolean("ok"))
    throw new Failure(code,r.optString("error"),r.optString("message","Não foi possível concluir a operação."));
   // Branding and TrialAccess see only successful responses, before the connection is closed.
   Branding.apply(context,r.optJSONObject("config"));
   TrialAccess.accept(context,r);
  }finally{con.disconnect();}
  // Runs after disconnect, with the parsed response.
  M3uMedia.remember(context,this,r);
  return r;
 }

 private static String read(InputStream in,int max) throws IOException{
  // A null stream reads as empty text, which then fails JSON parsing in the caller.
  if(in==null)return "";
  try(InputStream source=in;ByteArrayOutputStream out=new ByteArrayOutputStream()){
   byte[] b=new byte[16384];
   for(int n;(n=source.read(b))!=-1;){
    // Fails as soon as the running total would exceed max, before writing that chunk.
    if(out.size()+n>max)throw new IOException("Resposta muito grande");
    out.write(b,0,n);
   }
   return new String(out.toByteArray(),StandardCharsets.UTF_8);
  }
 }

 /**
  * Only returns the response; the caller must pass it to acceptSession to sign in.
  */
 public JSONObject login(String user,String password)throws Exception{
  return call("login",null,deviceBody().put("username",user).put("password",password));
 }

 public void acceptSession(JSONObject r,String user,String password)throws Exception{
  Session s=new Session();
  s.user=r.optString("username",user);
  s.password=r.optString("password",password);
  // token and base_url are required and throw when absent; session is assigned only after every
  // field is read, so the old session stays in that case.
  s.token=r.getString("token");
  s.base=r.getString("base_url");
  s.serverName=r.optString("server_name");
  s.deviceKey=r.optString("device_key");
  JSONObject info=r.optJSONObject("user_info");
  // Expiry comes from the nested user_info.exp_date, and is 0 when that object is absent.
  s.expires=info==null?0:info.optLong("exp_date");
  s.profileId=r.optInt("profile_id");
  s.profileName=r.optString("profile_name");
  s.profileRevision=r.optInt("profile_revision");
  session=s;
  String savedMac=r.optString("mac");
  android.content.SharedPreferences.Editor e=context.getSharedPreferences("five_device",Context.MODE_PRIVATE)
   .edit().putString("device_key",s.deviceKey);
  // device_key is always written, even when empty, while mac is kept only when it matches the
  // local format.
  if(savedMac.matches("02(:[0-9A-F]{2}){5}")) e.putString("mac",savedMac);
  e.commit();
  save();
 }

 public String replay(JSONObject item){
  Session s=session;
  if(s==null)throw new IllegalStateException();
  long start=item.optLong("replay_start");
  long end=item.optLong("replay_end");
  long now=System.currentTimeMillis()/1000;
  // Requires a positive start, an end after start, and an end not in the future; for example,
  // start 1000 and end 1061 give (61+59)/60 = 2 minutes.
  if(start<=0||end<=start||end>now)throw new IllegalArgumentException();
  // Formats in the device's default time zone.
  SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd:HH-mm",Locale.US);
  String date=f.format(new Date(start*1000L));
  // Duration in whole minutes, rounded up.
  long duration=(end-start+59)/60;
  // appendPath encodes each segment, so credentials containing slashes stay within one segment.
  return Uri.parse(s.base).buildUpon().appendPath("timeshift")
   .appendPath(s.user).appendPath(s.password).appendPath(String.valueOf(duration))
   .appendPath(date).appendPath(Content.id(item,"live")+".ts").build().toString();
 }

 public Object data(String action,String... q) throws Exception{
  Map<String,String> m=new LinkedHashMap<>();
  // q alternates key and value and must have even length, since the last key otherwise has no
  // partner.
  for(int i=0;i<q.length;i+=2)m.put(q[i],q[i+1]);
  // get throws when the response has no "data" field.
  return call(action,m,null).get("data");
 }

 public String media(String kind,String id,String ext){
  String indexed=M3uMedia.get(context,this,kind,id);
  // An indexed URL wins even when no session exists or the id is not numeric.
  if(indexed!=null)return indexed;
  Session s=session;
  if(s==null)throw new IllegalStateException("Sem sessão");
  if(!id.matches("[0-9]+"))throw new IllegalArgumentException("Conteúdo inválido");
  // A missing or non-alphanumeric extension, or one over 8 characters, becomes ts for live and mp4
  // for other kinds.
  if(ext==null||!ext.matches("[A-Za-z0-9]{1,8}"))ext=kind.equals("live")?"ts":"mp4";
  try{
   // URLEncoder encodes spaces as "+", which is turned into "%20" for use in a path.
   return s.base+"/"+kind+"/"+URLEncoder.encode(s.user,"UTF-8").replace("+","%20")
    +"/"+URLEncoder.encode(s.password,"UTF-8").replace("+","%20")+"/"+id+"."+ext;
  }catch(Exception e){throw new IllegalStateException(e);}
 }

 public String scope(){
  Session s=session;
  // The raw scope is the hash of base and user, or empty when signed out, before Premium.scope
  // adjusts it.
  String raw=s==null?"":sha(s.base+"|"+s.user);
  return Premium.scope(context,this,raw);
 }

 public void clear(){
  M3uMedia.forget(context,this);
  session=null;
  // Removes only the encrypted session; the wrapped key and device preferences stay.
  context.getSharedPreferences("five_session",Context.MODE_PRIVATE).edit().remove("encrypted").apply();
 }

 public void save(){
  Session s=session;
  if(s==null)return;
  // Any failure is swallowed, leaving the session in memory but not stored.
  try{
   byte[] key=key();
   byte[] iv=new byte[12];
   // A fresh 12-byte IV for each save, with a 128-bit GCM tag appended to the ciphertext.
   new SecureRandom().nextBytes(iv);
   Cipher c=Cipher.getInstance("AES/GCM/NoPadding");
   c.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv));
   byte[] body=c.doFinal(s.json().toString().getBytes(StandardCharsets.UTF_8));
   // Stored layout: 12-byte IV followed by the ciphertext.
   byte[] packed=new byte[iv.length+body.length];
   System.arraycopy(iv,0,packed,0,iv.length);
   System.arraycopy(body,0,packed,iv.length,body.length);
   context.getSharedPreferences("five_session",Context.MODE_PRIVATE).edit()
    .putString("encrypted",Base64.encodeToString(packed,Base64.NO_WRAP)).apply();
  }catch(Exception ignored){}
 }

 private Session load(){
  try{
   String value=context.getSharedPreferences("five_session",Context.MODE_PRIVATE).getString("encrypted","");
   if(value.isEmpty())return null;
   byte[] packed=Base64.decode(value,Base64.NO_WRAP);
   // 29 bytes is the minimum: a 12-byte IV, a 16-byte tag and at least one byte of data.
   if(packed.length<29)return null;
   Cipher c=Cipher.getInstance("AES/GCM/NoPadding");
   c.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key(),"AES"),new GCMParameterSpec(128,Arrays.copyOf(packed,12)));
   String json=new String(c.doFinal(packed,12,packed.length-12),StandardCharsets.UTF_8);
   return Session.from(new JSONObject(json));
  }catch(Exception e){
   // Bad Base64, a failed tag check or an unusable key deletes the stored blob, so the next start
   // does not retry it.
   context.getSharedPreferences("five_session",Context.MODE_PRIVATE).edit().remove("encrypted").apply();
   return null;
  }
 }

 // Returns the AES storage key, kept wrapped by an RSA key in the Android keystore.
 private byte[] key() throws Exception{
  KeyStore ks=KeyStore.getInstance("AndroidKeyStore");
  ks.load(null);
  String alias="rennozo_five_storage";
  // The RSA pair is generated only once under a fixed alias, valid for 30 years from creation.
  if(!ks.containsAlias(alias)){
   Calendar start=Calendar.getInstance();
   Calendar end=Calendar.getInstance();
   end.add(Calendar.YEAR,30);
   KeyPairGenerator gen=KeyPairGenerator.getInstance("RSA","AndroidKeyStore");
   gen.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias(alias)
    .setSubject(new X500Principal("CN=rennoZo Five")).setSerialNumber(BigInteger.ONE)
    .setStartDate(start.getTime()).setEndDate(end.getTime()).setKeySize(2048).build());
   gen.generateKeyPair();
  }
  android.content.SharedPreferences p=context.getSharedPreferences("five_session",Context.MODE_PRIVATE);
  String wrapped=p.getString("wrapped_key","");
  Cipher rsa=Cipher.getInstance("RSA/ECB/PKCS1Padding");
  // Once stored, the same AES key is unwrapped with the private key on every call.
  if(!wrapped.isEmpty()){
   rsa.init(Cipher.DECRYPT_MODE,ks.getKey(alias,null));
   return rsa.doFinal(Base64.decode(wrapped,Base64.NO_WRAP));
  }
  // First use creates a random 256-bit AES key and stores it wrapped with the public key.
  byte[] key=new byte[32];
  new SecureRandom().nextBytes(key);
  rsa.init(Cipher.ENCRYPT_MODE,ks.getCertificate(alias).getPublicKey());
  p.edit().putString("wrapped_key",Base64.encodeToString(rsa.doFinal(key),Base64.NO_WRAP)).commit();
  return key;
 }
}
