/*
 * Keeps a rolling in-memory ring of recent music PCM blocks and AAC units per session, and on a
 * mark saves the seconds around it as a ZIP. configure installs the single Store, and open starts
 * a Session that callers feed through pcm and aac. mark schedules a background job that snapshots
 * the ring for the current generation. The job writes WAV, ADTS, timeline, metadata and diagnostic
 * entries to a temp file, renames it and prunes to the newest three. export bundles all saved
 * captures.
 */
package com.lorlatec;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class AudioCapture {
    static final int MAX_ENTRIES=2048, MAX_BYTES=3<<20, MAX_FILES=3;
    /**
     * RETAIN (10 s) exceeds PRE plus POST (8 s), so age eviction alone never removes window
     * entries before the job runs two seconds later.
     */
    static final long PRE=TimeUnit.SECONDS.toNanos(6), POST=TimeUnit.SECONDS.toNanos(2), RETAIN=TimeUnit.SECONDS.toNanos(10);
    private static volatile Store store;

    /**
     * Only the first call creates the Store and fixes its directory; later calls just swap the log
     * consumer.
     */
    static synchronized void configure(File dir, Consumer<String> log){if(store==null)store=new Store(dir,log);else store.log=log;}
    /**
     * Returns null unless configured and the mime is audio/mp4a-latm; each new session becomes the
     * active one.
     */
    static Session open(String mime,int rate,int channels){Store s=store;return s==null||!"audio/mp4a-latm".equals(mime)?null:s.open(rate,channels);}
    static String mark(int index,long monoNs){Store s=store;return s==null?"Диагностика звука: приём музыки не запущен.":s.mark(index,monoNs);}
    static boolean pending(){Store s=store;return s!=null&&s.pending;}
    /**
     * Lists capture ZIPs sorted by name; an unlistable directory yields an empty array.
     */
    static File[] files(File dir){File[] f=dir.listFiles(x->x.isFile()&&x.getName().startsWith("capture-")&&x.getName().endsWith(".zip"));if(f==null)return new File[0];Arrays.sort(f,Comparator.comparing(File::getName));return f;}
    // Repacks the allowed entries of every capture into one ZIP, one folder per capture.
    static int export(File dir,OutputStream output)throws IOException{File[] files=files(dir);if(files.length==0)throw new IOException("No audio captures");byte[] buffer=new byte[32768];try(ZipOutputStream zip=new ZipOutputStream(output)){for(File file:files)try(ZipFile zipped=new ZipFile(file)){Enumeration<? extends ZipEntry> entries=zipped.entries();while(entries.hasMoreElements()){ZipEntry entry=entries.nextElement();String name=entry.getName();List<String> allowed=Arrays.asList("source.wav","encoded.aac","timeline.csv","metadata.json","rtp.csv","rtp-anchors.csv","repairs.csv","carplay-timing.csv","audio-control.csv","system.csv","audio-work.csv","video-work.csv","audio-session.json","clock-audit.csv","startup-rtp.csv","startup-timing.csv","audio-events.csv");if(!allowed.contains(name))continue;zip.putNextEntry(new ZipEntry(file.getName().replace(".zip","")+"/"+name));try(InputStream in=zipped.getInputStream(entry)){int n;while((n=in.read(buffer))!=-1)zip.write(buffer,0,n);}zip.closeEntry();}}}return files.length;}
    /**
     * Both overloads require at least one PCM and one AAC entry. Without a trace, metadata reports
     * no trace clock and a base of 0. Example offsets: AAC units of 100 and 50 bytes land at 7 and
     * 114 in encoded.aac.
     */
    static void write(File file,int rate,int channels,String session,int generation,int mark,long monoNs,List<Entry> entries)throws IOException{write(file,rate,channels,session,generation,mark,monoNs,entries,null);}
    // Timeline offsets: PCM payload starts after the 44-byte WAV header, each AAC unit after its 7-byte ADTS header.
    static void write(File file,int rate,int channels,String session,int generation,int mark,long monoNs,List<Entry> entries,AudioTrace.Snapshot trace)throws IOException{int pcmBlocks=0,aacFrames=0,pcmBytes=0;for(Entry entry:entries)if(entry.pcm){pcmBlocks++;pcmBytes+=entry.data.length;}else aacFrames++;if(pcmBlocks==0||aacFrames==0)throw new IOException("Both PCM and AAC required");try(ZipOutputStream zip=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))){zip.putNextEntry(new ZipEntry("source.wav"));zip.write(wav(rate,channels,pcmBytes));for(Entry entry:entries)if(entry.pcm)zip.write(entry.data);zip.closeEntry();zip.putNextEntry(new ZipEntry("encoded.aac"));for(Entry entry:entries)if(!entry.pcm){zip.write(adts(rate,channels,entry.data.length));zip.write(entry.data);}zip.closeEntry();zip.putNextEntry(new ZipEntry("timeline.csv"));zip.write("kind,generation,pts_us,mono_ns,file_payload_offset,bytes\n".getBytes("UTF-8"));long payload=44,compressed=0;for(Entry entry:entries){zip.write(((entry.pcm?"pcm":"aac")+","+entry.gen+","+entry.pts+","+entry.at+","+(entry.pcm?payload:compressed+7)+","+entry.data.length+"\n").getBytes("UTF-8"));if(entry.pcm)payload+=entry.data.length;else compressed+=entry.data.length+7;}zip.closeEntry();zip.putNextEntry(new ZipEntry("metadata.json"));zip.write(("{\"format_version\":4,\"session\":\""+session+"\",\"generation\":"+generation+",\"mark\":"+mark+",\"mark_mono_ns\":"+monoNs+",\"window_start_ns\":"+(monoNs-PRE)+",\"window_end_ns\":"+(monoNs+POST)+",\"trace_clock_present\":"+(trace!=null&&trace.clockPresent)+",\"carplay_clock_base_ns\":"+(trace==null?0:trace.base)+",\"rate\":"+rate+",\"channels\":"+channels+",\"pcm_bits\":16,\"pcm_endian\":\"little\",\"pcm_blocks\":"+pcmBlocks+",\"aac_au\":"+aacFrames+",\"aac_profile\":\"LC\",\"adts_header\":\"synthesized from encoder configuration\",\"note\":\"Align by timeline PTS and codec delay. Lossy AAC is not sample-identical to PCM. This is before RTP/network/BMW. Microphone is excluded.\"}\n").getBytes("UTF-8"));zip.closeEntry();LinkedHashMap<String,String> diagnostics=new LinkedHashMap<>();if(trace!=null)diagnostics.putAll(trace.files());diagnostics.putAll(PerformanceTrace.INSTANCE.files(monoNs-PRE,monoNs+POST,session));for(Map.Entry<String,String> item:diagnostics.entrySet()){zip.putNextEntry(new ZipEntry(item.getKey()));zip.write(item.getValue().getBytes("UTF-8"));zip.closeEntry();}}}
    // 7-byte ADTS header (AAC-LC, no CRC) for one access unit.
    static byte[] adts(int rate,int channels,int dataLength)throws IOException{int[] table={96000,88200,64000,48000,44100,32000,24000,22050,16000,12000,11025,8000,7350};int frequencyIndex=-1;for(int i=0;i<table.length;i++)if(table[i]==rate)frequencyIndex=i;int length=dataLength+7;if(frequencyIndex<0||channels<1||channels>2||length>8191)throw new IOException("ADTS configuration");return new byte[]{(byte)0xff,(byte)0xf1,(byte)(0x40|(frequencyIndex<<2)|(channels>>2)),(byte)(((channels&3)<<6)|(length>>11)),(byte)(length>>3),(byte)(((length&7)<<5)|0x1f),(byte)0xfc};}
    /**
     * Builds the 44-byte 16-bit PCM WAV header; the RIFF size is data+36. Example: 48000 Hz stereo
     * gives a byte rate of 192000 and a block align of 4.
     */
    static byte[] wav(int rate,int channels,int data)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();out.write("RIFF".getBytes("US-ASCII"));le(out,data+36,4);out.write("WAVEfmt ".getBytes("US-ASCII"));le(out,16,4);le(out,1,2);le(out,channels,2);le(out,rate,4);le(out,rate*channels*2,4);le(out,channels*2,2);le(out,16,2);out.write("data".getBytes("US-ASCII"));le(out,data,4);return out.toByteArray();}
    /**
     * Writes the low size bytes, least significant first; write keeps only the low 8 bits of each
     * shifted int.
     */
    private static void le(OutputStream out,int value,int size)throws IOException{for(int i=0;i<size;i++)out.write(value>>>(8*i));}
    /**
     * Clones the payload so later reuse of the caller's buffer cannot change the ring; at is the
     * nanoTime arrival used to pick the window.
     */
    static final class Entry{final boolean pcm;final byte[] data;final long pts,at;final int gen;Entry(boolean pcm,byte[] data,long pts,long at,int gen){this.pcm=pcm;this.data=data.clone();this.pts=pts;this.at=at;this.gen=gen;}}
    /**
     * generation holds the latest generation seen; it stays -1 until the first accepted entry, and
     * mark refuses to capture while it is negative.
     */
    static final class Session{final Store owner;final AudioTrace trace=new AudioTrace();final String id=UUID.randomUUID().toString();final int rate,channels;private final ArrayDeque<Entry>ring=new ArrayDeque<>();private int bytes,generation=-1;private boolean closed;
        Session(Store owner,int rate,int channels){this.owner=owner;this.rate=rate;this.channels=channels;}
        /**
         * Arrival is stamped with System.nanoTime, and mark compares its monoNs against these
         * stamps.
         */
        void pcm(byte[] data,long pts,int generation){add(true,data,pts,System.nanoTime(),generation);}
        void aac(byte[] data,long pts,int generation){add(false,data,pts,System.nanoTime(),generation);}
        /**
         * Ignores empty or over-64 KiB payloads and anything after close. It then evicts oldest
         * entries until there are at most 2048 entries and 3 MiB, and none is more than 10 s older
         * than now.
         */
        synchronized void add(boolean audioPcm,byte[] raw,long pts,long now,int gen){if(closed||raw.length==0||raw.length>65536)return;generation=gen;Entry entry=new Entry(audioPcm,raw,pts,now,gen);ring.addLast(entry);bytes+=entry.data.length;while(!ring.isEmpty()&&(ring.size()>MAX_ENTRIES||bytes>MAX_BYTES||now-ring.peekFirst().at>RETAIN)){bytes-=ring.removeFirst().data.length;}}
        /**
         * snapshot keeps only the requested generation within the inclusive range from..to, so
         * earlier generations still in the ring are excluded.
         */
        synchronized int generation(){return generation;}synchronized List<Entry>snapshot(long from,long to,int gen){ArrayList<Entry>out=new ArrayList<>();for(Entry entry:ring)if(entry.gen==gen&&entry.at>=from&&entry.at<=to)out.add(entry);return out;}synchronized int memory(){return bytes;}
        /**
         * Takes the two locks one after the other, never nested. active is cleared only if it is
         * still this session, so closing a superseded session leaves the newer one attached.
         */
        void close(){synchronized(this){closed=true;}synchronized(owner){if(owner.active==this)owner.active=null;}}
    }
    /**
     * The single daemon thread serialises capture writes. It clears pending outside the lock,
     * hence the volatile field.
     */
    private static final class Store{final File dir;volatile Consumer<String> log;final ScheduledExecutorService io=Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"NBT-Audio-Capture-IO");t.setDaemon(true);return t;});Session active;volatile boolean pending;Store(File dir,Consumer<String>log){this.dir=dir;this.log=log;}
        /**
         * Allows one capture in flight and returns a status string at once. The write runs POST
         * from now, so a mark taken now has its trailing seconds in the ring. The job uses the
         * generation read here and passes the AAC pts set to the trace snapshot. It writes to .tmp
         * then renames, so a partial ZIP never carries the capture name. It then deletes all but
         * the three last-sorting files, and the finally block resets pending on success or
         * failure.
         */
        synchronized Session open(int rate,int channels){return active=new Session(this,rate,channels);}String mark(int mark,long monoNs){synchronized(this){if(pending)return "Диагностика звука: предыдущий фрагмент ещё собирается.";Session open=active;if(open==null||open.generation()<0)return "Диагностика звука: активного потока музыки нет.";int generation=open.generation();pending=true;io.schedule(()->{try{List<Entry>entries=open.snapshot(monoNs-PRE,monoNs+POST,generation);if(entries.isEmpty())throw new IOException("No frames near mark");dir.mkdirs();String name="capture-"+System.currentTimeMillis()+"-mark-"+mark+".zip";File target=new File(dir,name),temp=new File(dir,name+".tmp");try{Set<Long>aacPts=new HashSet<>();for(Entry entry:entries)if(!entry.pcm)aacPts.add(entry.pts);AudioTrace.Snapshot trace=open.trace.snapshot(monoNs-PRE,monoNs+POST,generation,aacPts);write(temp,open.rate,open.channels,open.id,generation,mark,monoNs,entries,trace);if(!temp.renameTo(target))throw new IOException("Capture rename failed");}finally{temp.delete();}File[]old=files(dir);for(int i=0;i<old.length-MAX_FILES;i++)old[i].delete();log.accept("Диагностика звука: сохранён "+name+"; PCM и AAC, без микрофона. Экспорт: Дополнительные настройки → Журнал → Сохранить диагностику звука ZIP.");}catch(Exception e){log.accept("Диагностика звука: фрагмент не сохранён ("+e.getClass().getSimpleName()+").");}finally{pending=false;}},POST,TimeUnit.NANOSECONDS);return "Диагностика звука: собираем 6 с до отметки и 2 с после неё; сохраняются только PCM/AAC музыки, максимум 3 фрагмента.";}}}
}
