/*
 * Keeps per-account watch statuses for titles in SharedPreferences, each stored under its numeric
 * title id as a small JSON object holding a state and a time. parse and pack turn a whole map into
 * a size-capped JSON payload and back, and merge reconciles two maps by keeping the later mark.
 * snapshot reads the user's store and, once, folds in guest marks and old boolean watched flags.
 * apply stores a remote map merged with local marks, while get and set serve single titles for the
 * current session uid. Every store access is serialized on LOCK.
 */
package app.prinero;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class KadrStatuses {
 /**
  * Cap on the UTF-8 byte length of a whole payload, checked on input by parse and on output by
  * pack.
  */
 private static final int LIMIT = 180000;
 static final String[] STATES = {"want", "watching", "done", "dropped", "none"};
 static final String[] LABELS = {"Хочу посмотреть", "Смотрю", "Досмотрел", "Бросил", "Без статуса"};
 private static final Object LOCK = new Object();
 private static final long MAX_TIME = 253402300799999L;
 private static final String LEGACY = "kadrWatchedTitles";
 static final class Mark { final String state; final long time; Mark(String s,long t){state=s;time=t;}}
 /**
  * The regex allows a sign, no leading zero and up to ten digits, and parseInt then rejects ids
  * beyond int range, such as "9999999999".
  */
 private static boolean validId(String id){try{return id!=null&&id.matches("-?[1-9][0-9]{0,9}")&&Integer.parseInt(id)!=0;}catch(NumberFormatException e){return false;}}
 /**
  * An empty uid selects the shared guest store.
  */
 private static SharedPreferences local(Context c,String u){return c.getSharedPreferences(u.isEmpty()?"kadrWatchStatusGuest":"kadrWatchStatus_"+u,Context.MODE_PRIVATE);}
 private static Mark decode(JSONObject o){
  if(o==null)return null;
  String s=o.optString("s","");Object ov=o.opt("t");
  if(!(ov instanceof Number)||!Arrays.asList(STATES).contains(s))return null;
  // A time of 1.5 has longValue 1 but doubleValue 1.5, so the mismatch rejects it.
  Number n=(Number)ov;long t=n.longValue();
  // reject non-integral or out-of-range timestamps
  return t<=0||t>MAX_TIME||n.doubleValue()!=(double)t?null:new Mark(s,t);
 }
 static Map<String,Mark> parse(String raw)throws Exception{
  if(raw.getBytes(StandardCharsets.UTF_8).length>LIMIT)throw new IOException();
  JSONObject o=new JSONObject(raw);Map<String,Mark> out=new TreeMap<>();Iterator<String> it=o.keys();
  // One bad id or mark fails the whole payload, whereas read silently skips bad entries.
  while(it.hasNext()){String id=it.next();Mark m=decode(o.optJSONObject(id));if(!validId(id)||m==null)throw new IOException("Invalid status payload");out.put(id,m);}
  return out;
 }
 private static JSONObject encode(Mark m)throws Exception{return new JSONObject().put("s",m.state).put("t",m.time);}
 static String pack(Map<String,Mark> marks)throws Exception{
  // Copying into a TreeMap visits ids in sorted order.
  JSONObject o=new JSONObject();for(Map.Entry<String,Mark>e:new TreeMap<>(marks).entrySet())o.put(e.getKey(),encode(e.getValue()));
  String s=o.toString();if(s.getBytes(StandardCharsets.UTF_8).length>LIMIT)throw new IOException();return s;
 }
 // newer mark wins; equal times are resolved by the larger state name
 static Map<String,Mark> merge(Map<String,Mark> local,Map<String,Mark> remote){
  Map<String,Mark> m=new TreeMap<>(local);
  // With local (done,100) and remote (want,100), "done".compareTo("want") is negative, so the
  // remote mark replaces the local one.
  for(Map.Entry<String,Mark>e:remote.entrySet()){Mark old=m.get(e.getKey());Mark next=e.getValue();if(old==null||old.time<next.time||old.time==next.time&&old.state.compareTo(next.state)<0)m.put(e.getKey(),next);}
  return m;
 }
 private static Map<String,Mark> read(SharedPreferences p){Map<String,Mark> out=new TreeMap<>();for(Map.Entry<String,?>e:p.getAll().entrySet()){if(!validId(e.getKey())||!(e.getValue() instanceof String))continue;try{Mark m=decode(new JSONObject((String)e.getValue()));if(m!=null)out.put(e.getKey(),m);}catch(Exception ignored){}}return out;}
 private static SharedPreferences legacy(Context c){return c.getSharedPreferences(LEGACY,Context.MODE_PRIVATE);}
 /**
  * Once statusOwner is set, only that user inherits legacy flags; before that, the history owner
  * claims them, or any user if there is none.
  */
 private static boolean legacyForUser(Context c,String u){String owner=legacy(c).getString("statusOwner","");if(!owner.isEmpty())return u.equals(owner);String hist=KadrCloud.historyOwner(c);return hist.isEmpty()||u.equals(hist);}
 // merges guest marks and legacy watched flags into the user's store on first use
 static Map<String,Mark> snapshot(Context c,String u)throws Exception{
  synchronized(LOCK){SharedPreferences p=local(c,u);Map<String,Mark> out=read(p);if(!legacyForUser(c,u))return out;SharedPreferences old=legacy(c);SharedPreferences.Editor e=p.edit();
   // Writing statusOwner at the end makes guest migration happen once, and only for a signed-in
   // user.
   boolean migrateGuest=!u.isEmpty()&&old.getString("statusOwner","").isEmpty();
   // The user's own marks are passed as the second map, so they win over guest marks at equal or
   // later times.
   if(migrateGuest){out=merge(read(local(c,"")),out);for(Map.Entry<String,Mark>m:out.entrySet())e.putString(m.getKey(),encode(m.getValue()).toString());}
   // Legacy flags get time 1, so any real mark for the same title wins later merges.
   for(Map.Entry<String,?>entry:old.getAll().entrySet())if(validId(entry.getKey())&&Boolean.TRUE.equals(entry.getValue())&&!out.containsKey(entry.getKey())){Mark migrated=new Mark("done",1L);out.put(entry.getKey(),migrated);e.putString(entry.getKey(),encode(migrated).toString());}
   e.apply();if(migrateGuest)old.edit().putString("statusOwner",u).apply();return out;}
 }
 /**
  * Results are dropped if the session changed since the fetch began; local marks go second, so
  * they win ties.
  */
 static void apply(Context c,String expected,Map<String,Mark> remote)throws Exception{synchronized(LOCK){if(!expected.equals(KadrCloud.sessionUid(c)))return;SharedPreferences p=local(c,expected);Map<String,Mark> merged=merge(remote,read(p));SharedPreferences.Editor e=p.edit();for(Map.Entry<String,Mark>m:merged.entrySet())e.putString(m.getKey(),encode(m.getValue()).toString());e.apply();}}
 static String get(Context c,int id){synchronized(LOCK){String u=KadrCloud.sessionUid(c),key=Integer.toString(id);try{String wire=local(c,u).getString(key,null);if(wire!=null){Mark m=decode(new JSONObject(wire));if(m!=null)return m.state;}}catch(Exception ignored){}if(legacyForUser(c,u)&&legacy(c).getBoolean(key,false))return"done";return"none";}}
 /**
  * The time is at least the previous time plus one, so a new mark always wins a merge. For
  * example, with a previous time of 5000 and a clock reading of 4000, it stores 5001.
  */
 static boolean set(Context c,int id,String state){synchronized(LOCK){if(id==0||!Arrays.asList(STATES).contains(state))return false;String u=KadrCloud.sessionUid(c),key=Integer.toString(id);SharedPreferences p=local(c,u);try{String old=p.getString(key,null);Mark prev=old==null?null:decode(new JSONObject(old));long t=Math.max(System.currentTimeMillis(),prev==null?0:Math.min(MAX_TIME,prev.time+1L));p.edit().putString(key,encode(new Mark(state,t)).toString()).apply();KadrAutoSync.statusChanged();return true;}catch(Exception ignored){return false;}}}
}
