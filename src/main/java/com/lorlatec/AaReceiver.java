/*
 * Connects over loopback TCP to a local phone-side server, checks the version reply, runs a TLS
 * 1.2 client handshake carried in plaintext channel-0 frames, then loops reading encrypted frames
 * and dispatching them by channel and message type. H.264 units go to the Video callback, PCM to
 * Audio, and microphone PCM polled from Microphone goes back on channel 6 within a credit window
 * set by the phone. Other threads call keyState, key, touch, rotate and sensor, which only enqueue
 * Command objects. The run thread drains that queue, so socket writes and every SSLEngine call
 * stay on one thread. close may come from any thread and unblocks run by closing the socket.
 */
package com.lorlatec;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/** Local Android Auto receiver for H.264 video, PCM audio and the microphone channel. */
public final class AaReceiver implements AutoCloseable {
    /**
     * The unit is the packet payload after any 8-byte timestamp. The flag is true for type 1
     * packets, which carry no timestamp and are passed 0.
     */
    public interface Video { void unit(byte[] annexB, long captureMicros, boolean keyFrame) throws Exception; }
    /**
     * pcm is called with channel 4 (48 kHz stereo) or 5 (16 kHz mono). start receives the session
     * id the phone assigned, and stop comes on the phone's stop message.
     */
    public interface Audio { void pcm(int channel, byte[] interleavedLittleEndianPcm) throws Exception; default void start(int channel, int session){} default void stop(int channel){} }
    /** Optional phone microphone; PCM is 16 kHz, mono, 16-bit, at most 6400 bytes per poll. */
    public interface Microphone extends AutoCloseable {
        /**
         * poll returning null means no PCM is ready yet. close is called on every microphone state
         * change and again from the receiver's close, so it must tolerate repeated calls.
         */
        void open() throws Exception; byte[] poll() throws Exception; @Override void close();
    }

    /**
     * Shared zero-length body, used as the leftover-stream marker in handshake and as the body of
     * the type 16 reply.
     */
    private static final byte[] EMPTY = new byte[0];
    /**
     * Bounded at 64 so producer threads cannot grow it without limit. Only the run thread removes
     * entries and sends them.
     */
    private final ArrayBlockingQueue<Command> commands = new ArrayBlockingQueue<>(64);
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Consumer<String> log; private final Video video; private final int port; private final SSLContext supplied;
    /**
     * socket is volatile because close reads it from other threads. in, out and engine are only
     * touched on the run thread.
     */
    private volatile Socket socket; private InputStream in; private OutputStream out; private SSLEngine engine;
    /**
     * opened holds the channels whose open request was accepted; service data on any other channel
     * aborts the session.
     */
    private final AaFraming fragments = new AaFraming(); private final Set<Integer> opened = new HashSet<>();
    /**
     * unknown remembers channel:type pairs already logged. sessions is indexed by channel number
     * and holds the session id echoed back in acks.
     */
    private final Set<String> unknown = new HashSet<>(); private final int[] sessions = new int[256];
    /**
     * stage names the current phase so the failure handler can tell connect and version problems
     * from later ones; the other fields feed the final summary line.
     */
    private String stage = "connect"; private boolean authenticated, discovered; private long units, bytes;
    /**
     * Set once channel 3 has been answered; volatile because the input methods read it from
     * producer threads.
     */
    private volatile boolean inputReady; private final AtomicBoolean started = new AtomicBoolean();
    private volatile boolean sensors; // the phone has subscribed to the night-mode sensor
    /**
     * With no Audio supplied, PCM is accepted, acked and dropped.
     */
    private boolean bmwVideoTarget; private final AaTlsTrace tlsTrace; private Audio audio = (channel, pcm) -> {};
    /**
     * The default microphone fails on open, so a phone request is answered with status -1 instead
     * of starting capture.
     */
    private Microphone microphone = new Microphone() { public void open() throws Exception { throw new IOException("AA microphone unavailable"); } public void close() {} public byte[] poll() { return null; } };
    /**
     * micOutstanding counts microphone packets sent but not yet acked. It may not reach micWindow,
     * the credit the phone granted.
     */
    private long audioPackets, audioBytes, micPackets; private boolean micActive; private int micSession, micOutstanding, micWindow;
    /**
     * Microsecond clock stamped into every input event; inputClock replaces it.
     */
    private LongSupplier inputClock = () -> System.nanoTime() / 1_000L;

    /**
     * Public constructors use port 5277, and a null context makes run fall back to
     * AaLocalTls.context().
     */
    public AaReceiver(Consumer<String> log, Video video){ this(log, video, 5277, null); }
    public AaReceiver(Consumer<String> log, Video video, Audio audio){ this(log, video); this.audio = audio; }
    public AaReceiver(Consumer<String> log, Video video, Audio audio, Microphone microphone){ this(log, video, audio); this.microphone = microphone; }
    AaReceiver(Consumer<String> log, Video video, int port, SSLContext supplied){ this.log=log; this.video=video; this.port=port; this.supplied=supplied; tlsTrace=new AaTlsTrace(log); }
    AaReceiver(Consumer<String> log, Video video, int port, SSLContext supplied, Audio audio){ this(log, video, port, supplied); this.audio = audio; }
    AaReceiver(Consumer<String> log, Video video, int port, SSLContext supplied, Audio audio, Microphone microphone){ this(log, video, port, supplied, audio); this.microphone = microphone; }
    /**
     * Returns this for chaining.
     */
    AaReceiver inputClock(LongSupplier clock){ this.inputClock = clock; return this; }
    /**
     * Must be called before run, which reads the flag at start. It disables the time limit,
     * announces 480 lines instead of 720 and clamps touch y to 479.
     */
    AaReceiver bmwVideo(){ bmwVideoTarget=true; return this; }

    public void run(){
        // A receiver runs once; a second call fails rather than reusing the closed socket.
        if (!started.compareAndSet(false, true)) throw new IllegalStateException("AA receiver already started");
        ScheduledExecutorService watchdog=Executors.newSingleThreadScheduledExecutor();
        // No limit is scheduled for the bmwVideo target. Otherwise the watchdog closes the
        // receiver after 120 seconds, which makes run leave its loop.
        final ScheduledFuture<?> limit=bmwVideoTarget
            ? null : watchdog.schedule(() -> {
                log.accept("AA: лимит пробы " + (bmwVideoTarget ? 600 : 120) + " секунд.");
                close();
            }, bmwVideoTarget ? 600 : 120, TimeUnit.SECONDS);
        AaServerCheck.sessionStarted();
        try {
            // A close before run returns here, but the finally block still cancels the watchdog
            // and reports the session end.
            if (closed.get()) return;
            // Re-checked after creating the socket: a close that raced ahead saw no socket to
            // close, so this catches it.
            socket = new Socket(); if (closed.get()) throw new IOException("AA cancelled");
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127,0,0,1}), port), 3000); socket.setTcpNoDelay(true); socket.setSoTimeout(15_000);
            in=socket.getInputStream(); out=socket.getOutputStream();
            log.accept("AA: локальный TCP подключён к 127.0.0.1:" + port + ". Это ещё не проекция.");
            stage="version";
            AaFraming.Frame version = new AaVersionExchange(log, closed::get).run(socket); socket.setSoTimeout(15_000);
            // Reads big-endian shorts at body offsets 2, 4 and 6, masking the version parts to
            // unsigned. For example, bytes 00 01 00 07 00 00 give version 1.7 with status 0.
            ByteBuffer response=ByteBuffer.wrap(version.body); int major=response.getShort(2)&0xffff, minor=response.getShort(4)&0xffff; short status=response.getShort(6);
            log.accept("AA: версия телефона " + major + "." + minor + "; status=" + status);
            // Only major version 1 with status 0 continues; the minor version is logged but not
            // checked.
            if (major != 1 || status != 0) throw new IOException("AA version rejected");
            AaServerCheck.versionResponded();

            // Client mode is forced with TLSv1.2 as the only protocol. A supplied context replaces
            // the local default.
            stage="tls"; log.accept("AA TLS identity: Google-Android-Reference; issuer=Google Automotive Link; source=Open Headunit public research pair; тест 0.50."); log.accept("AA TLS: начало отдельного этапа. До этой строки сертификат не предъявлялся."); SSLContext tlsContext=supplied==null?AaLocalTls.context():supplied; engine=tlsContext.createSSLEngine(); engine.setUseClientMode(true); engine.setEnabledProtocols(new String[]{"TLSv1.2"}); log.accept("AA TLS: provider=" + engine.getClass().getName() + "; role=client; protocol=TLSv1.2; cipher suites=" + engine.getEnabledCipherSuites().length); tlsTrace.start(); engine.beginHandshake(); handshake();
            tlsTrace.complete(engine.getSession());
            // Sent after the handshake as a plaintext type 4 message on channel 0; authenticated
            // gates the TLS summary in finally.
            plain(4, new AaProto().number(1,0).bytes()); authenticated=true;
            log.accept("AA: TLS 1.2 согласован; отправлен AuthComplete. Сервер локальный, доверие публичным CA не проверяется.");

            stage="discovery";
            while(!closed.get()){
                // At most 16 queued commands per pass, so a full queue cannot delay reading the
                // socket for long.
                for(int sent=0; sent<16; sent++){
                    Command command=commands.poll();
                    if(command==null) break;
                    send(command.channel, command.type, command.body);
                }
                // A new microphone packet is polled only while credit remains; acks on channel 6
                // give the credit back.
                if(micActive&&micOutstanding<micWindow){
                    byte[] pcm=microphone.poll();
                    if(pcm!=null){
                        // PCM must be 1 to 6400 bytes and even, since samples are 16-bit. 6400
                        // bytes is 200 ms at 16 kHz mono (32000 bytes per second).
                        if(pcm.length==0||pcm.length>6400||(pcm.length&1)!=0) throw new IOException("AA microphone PCM size");
                        // Body is an 8-byte big-endian microsecond timestamp followed by the PCM,
                        // sent as type 0.
                        send(6,0,ByteBuffer.allocate(pcm.length+8).putLong(System.nanoTime()/1_000L).put(pcm).array());
                        micOutstanding++; micPackets++;
                    }
                }
                // Short first-byte timeouts keep the loop coming back to the queue and the
                // microphone: 10 ms while the microphone is live, 250 ms otherwise.
                socket.setSoTimeout(micActive?10:250);
                int first;
                try { first=in.read(); } catch(SocketTimeoutException ignored){ continue; }
                // Once a frame has started, the rest of it gets the full 15 s.
                if(first<0) throw new EOFException("AA server closed"); socket.setSoTimeout(15_000);
                // Puts the byte already read back in front of the stream so AaFraming sees the
                // whole frame.
                AaFraming.Frame frame=AaFraming.read(new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte)first}),in));
                // After authentication every frame must carry flag 8; plaintext frames end the
                // session.
                if((frame.flags&8)==0) throw new IOException("AA unencrypted application frame");
                byte[] payload=decrypt(frame.body);
                // An empty payload on a frame with flag 1 set is skipped before fragment handling.
                if(payload.length==0&&(frame.flags&1)!=0) continue;
                // Returns null until a fragmented message is complete.
                payload=fragments.accept(frame,payload);
                if(payload!=null) dispatch(frame.channel,frame.flags,payload);
            }
        }catch(Exception failure){
            // Only unexpected failures before TLS are reported to AaServerCheck as failed
            // sessions; failures after close are not logged.
            if(!closed.get()&&(stage.equals("connect")||stage.equals("version"))){ AaServerCheck.sessionFailed(); log.accept("AA: сервер не подтвердил протокол. Остановите и снова запустите сервер головного устройства в настройках Android Auto; закройте DHU и другие приёмники AA. Сетевая пара BMW не сбрасывается."); }
            if(stage.equals("tls")) tlsTrace.failure(failure, closed.get());
            if(!closed.get()) log.accept("AA: остановка; stage=" + stage + "; " + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
        finally {
            // The TLS trace summary is written only if TLS was reached.
            if(stage.equals("tls")||authenticated) tlsTrace.summary();
            // Runs on every exit: cancels the limit, stops the watchdog, closes everything and
            // logs the counters.
            if(limit!=null) limit.cancel(false); watchdog.shutdownNow(); close(); AaServerCheck.sessionEnded(); log.accept("AA итог: TLS=" + authenticated + ", discovery=" + discovered + ", H.264 units=" + units + ", bytes=" + bytes + ", PCM packets=" + audioPackets + ", PCM bytes=" + audioBytes + ", mic packets=" + micPackets + (bmwVideoTarget?". Цель: BMW live video; показ подтверждается на автомобиле.":". Это локальная проба; видеовыход BMW здесь не запущен."));
        }
    }
    /**
     * Plaintext message on channel 0 with flags 3, used for AuthComplete and TLS handshake
     * records.
     */
    private void plain(int type, byte[] body) throws IOException { AaFraming.write(out,0,3,AaFraming.message(type,body)); }
    /**
     * Runs delegated engine tasks inline on this thread.
     */
    private void tasks(){ for(Runnable task; (task=engine.getDelegatedTask())!=null; ) task.run(); }

    /**
     * Bounded by 25 s and 256 rounds. NEED_WRAP output is sent as type 3 messages. NEED_UNWRAP
     * input comes from handshakeRecord, and bytes left over after an unwrap are kept in stream for
     * the next round.
     */
    private void handshake() throws Exception {
        byte[] stream=EMPTY; long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(25); int rounds=0;
        while(!closed.get()){
            if(System.nanoTime()>deadline||++rounds>256) throw new IOException("AA TLS handshake limit");
            SSLEngineResult.HandshakeStatus status=engine.getHandshakeStatus(); tlsTrace.state(status);
            // Leftover received bytes once the handshake is done are treated as an error instead
            // of being carried into decrypt.
            if(status==SSLEngineResult.HandshakeStatus.FINISHED||status==SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING){ if(stream.length!=0) throw new IOException("AA TLS handshake trailing bytes"); return; }
            if(status==SSLEngineResult.HandshakeStatus.NEED_TASK){ tasks(); continue; }
            if(status==SSLEngineResult.HandshakeStatus.NEED_WRAP){
                // Handshake wraps use an empty application buffer; a 65535-byte output buffer
                // holds any one record.
                ByteBuffer encrypted=ByteBuffer.allocate(65535); SSLEngineResult result=engine.wrap(ByteBuffer.allocate(0),encrypted); tlsTrace.operation("wrap",result); check(result); ((Buffer)encrypted).flip();
                byte[] wire=new byte[encrypted.remaining()]; encrypted.get(wire); if(wire.length>0){ plain(3,wire); tlsTrace.sent(wire); } continue;
            }
            if(status!=SSLEngineResult.HandshakeStatus.NEED_UNWRAP) throw new IOException("AA TLS handshake state "+status);
            if(stream.length==0) stream=handshakeRecord();
            ByteBuffer source=ByteBuffer.wrap(stream); ByteBuffer sink=ByteBuffer.allocate(65536);
            SSLEngineResult result=engine.unwrap(source,sink); tlsTrace.operation("unwrap",result); tasks();
            // A handshake unwrap that yields application data is rejected.
            if(sink.position()!=0) throw new IOException("AA unexpected application data during TLS handshake");
            stream=new byte[source.remaining()]; source.get(stream);
            // Underflow means a partial record. For example, 300 bytes of a 500-byte record get
            // the next record appended and are retried, and the total is capped at 262144 bytes.
            if(result.getStatus()==SSLEngineResult.Status.BUFFER_UNDERFLOW){
                byte[] more=handshakeRecord();
                if(more.length+stream.length>262_144) throw new IOException("AA TLS buffer limit");
                byte[] combined=Arrays.copyOf(stream,stream.length+more.length); System.arraycopy(more,0,combined,stream.length,more.length); stream=combined;
            } else check(result);
        }
        // Reached only when close interrupts the handshake.
        throw new IOException("AA cancelled");
    }
    /** Returns the next TLS payload from channel 0, skipping late version responses. */
    private byte[] handshakeRecord() throws IOException { for(int i=0;i<4;i++){ AaFraming.Frame frame=tlsTrace.read(in); if(frame.channel!=0||frame.flags!=3) throw new IOException("AA TLS envelope"); int type=AaFraming.type(frame.body); if(type==2){ AaVersionExchange.validate(frame); log.accept("AA TLS: поздний полный VersionResponse пропущен; TLS-содержимое не журналируется."); continue; } if(type!=3) throw new IOException("AA expected TLS message, received="+type); return Arrays.copyOfRange(frame.body,2,frame.body.length); } throw new IOException("AA duplicate version limit"); }
    /**
     * Any status other than OK fails, including BUFFER_OVERFLOW and CLOSED.
     */
    private static void check(SSLEngineResult result) throws IOException { if(result.getStatus() != SSLEngineResult.Status.OK) throw new IOException("AA TLS " + result.getStatus()); }
    /**
     * Unwraps every record in the frame body into one 128 KiB buffer, up to 64 records. A request
     * to renegotiate or a step that consumes and produces nothing aborts.
     */
    private byte[] decrypt(byte[] encrypted) throws Exception { ByteBuffer source=ByteBuffer.wrap(encrypted); ByteBuffer sink=ByteBuffer.allocate(131072); for(int i=0;source.hasRemaining();){ if(++i>64) throw new IOException("AA TLS decrypt limit"); SSLEngineResult result=engine.unwrap(source,sink); check(result); tasks(); if(engine.getHandshakeStatus()==SSLEngineResult.HandshakeStatus.NEED_WRAP) throw new IOException("AA TLS renegotiation unsupported"); if(result.bytesConsumed()==0&&result.bytesProduced()==0) throw new IOException("AA TLS no progress"); } return Arrays.copyOf(sink.array(),sink.position()); }
    // Flag 8 marks an encrypted frame; types 1..26 on service channels also carry flag 4.
    private void send(int channel,int type,byte[] body) throws Exception { ByteBuffer plaintext=ByteBuffer.wrap(AaFraming.message(type,body)); ByteBuffer encrypted=ByteBuffer.allocate(65535); for(int i=0;plaintext.hasRemaining();){ if(++i>16) throw new IOException("AA TLS encode limit"); SSLEngineResult result=engine.wrap(plaintext,encrypted); check(result); tasks(); if(result.bytesConsumed()==0&&result.bytesProduced()==0) throw new IOException("AA TLS encode no progress"); } ((Buffer)encrypted).flip(); byte[] wire=new byte[encrypted.remaining()]; encrypted.get(wire); AaFraming.write(out,channel,0xb|(channel!=0&&type>=1&&type<=26?4:0),wire); }

    /**
     * The first two bytes of the packet give the type, and payload is the rest.
     */
    private void dispatch(int channel,int flags,byte[] packet) throws Exception {
        int type=AaFraming.type(packet); byte[] payload=Arrays.copyOfRange(packet,2,packet.length);
        // Service messages on opened channels; control messages and channel-open requests are handled below.
        if(channel!=0&&(flags&4)==0&&type!=7){
            // Service traffic is accepted only after a type 7 open on that channel.
            if(!opened.contains(channel)) throw new IOException("AA data on unopened channel="+channel);
            if(channel==6){
                // Type 32773 first stops any active capture. When field 1 is nonzero it opens with
                // field 4 as the window (default 2, allowed 1..4096) and a new session number. It
                // answers 32774 with status 0, or -1 if open fails.
                if(type==32773){
                    boolean open=AaProto.number(payload,1,0)!=0; microphone.close(); micActive=false; micOutstanding=0;
                    if(open){ int window=(int)AaProto.number(payload,4,2); if(window<1||window>4096) throw new IOException("AA mic window invalid"); micWindow=window; micSession++; try { microphone.open(); send(6,32774,new AaProto().number(1,0).number(2,micSession).bytes()); micActive=true; log.accept("AA: микрофон включён по запросу телефона; session="+micSession); } catch(Exception failure){ microphone.close(); send(6,32774,new AaProto().number(1,-1).number(2,micSession).bytes()); log.accept("AA: микрофон недоступен: "+failure.getClass().getSimpleName()); } }
                    else { send(6,32774,new AaProto().number(1,0).number(2,micSession).bytes()); log.accept("AA: микрофон выключен по запросу телефона."); }
                } else if(type==32772){
                    // Acks from an earlier session are ignored. Field 2, defaulting to 1, returns
                    // that much credit and may not exceed what is outstanding: with 3 outstanding,
                    // an ack of 2 leaves 1.
                    if(micActive&&AaProto.number(payload,1,-1)==micSession){ long acked=AaProto.number(payload,2,1); if(acked<0||acked>micOutstanding) throw new IOException("AA mic ACK invalid"); micOutstanding-=(int)acked; }
                    else log.accept("AA: поздний ACK микрофона пропущен; session="+AaProto.number(payload,1,-1)+"; active="+micActive);
                } else if(type==32770){ microphone.close(); micActive=false; micOutstanding=0; }
                else unknown(channel,type);
            } else if(channel==2){
                if(type==32768){
                    // Field 1 must be 3 or the session fails as non-H.264.
                    if(AaProto.number(payload,1,-1)!=3) throw new IOException("AA requested non-H264 codec");
                    // Replies 32771, then sends 32776 with fields 1 and 2 set to 1.
                    send(2,32771,new AaProto().number(1,2).number(2,4).number(3,0).bytes()); send(2,32776,new AaProto().number(1,1).number(2,1).bytes()); log.accept("AA: H.264 настроен, запрошен фокус видео.");
                }
                else if(type==32769) { sessions[channel]=(int)AaProto.number(payload,1,0); if(AaProto.number(payload,2,-1)!=0) throw new IOException("AA unexpected video configuration"); log.accept("AA: видеопоток запущен; session="+sessions[channel]); }
                else if(type==0||type==1){
                    // Type 0 carries an 8-byte timestamp before the data and type 1 none; a
                    // payload with no data beyond that is rejected. A 1008-byte type 0 payload
                    // gives a 1000-byte unit.
                    int offset=type==0?8:0; if(payload.length<=offset) throw new IOException("AA H.264 empty");
                    long timestamp=type==0?ByteBuffer.wrap(payload).getLong():0; video.unit(Arrays.copyOfRange(payload,offset,payload.length),timestamp,type==1);
                    // Only type 0 units are counted and acked, with the stored session and count
                    // 1. Progress is logged on the first unit and every 300th.
                    if(type==0){ units++; bytes+=payload.length-offset; send(2,32772,new AaProto().number(1,sessions[2]).number(2,1).bytes()); if(units==1||units%300==0) log.accept("AA: H.264 получено units=" + units + "; это приём, показ проверяется отдельно."); }
                }
                else if(type==32775) { int mode=(int)AaProto.number(payload,2,1); send(2,32776,new AaProto().number(1,mode).number(2,0).bytes()); log.accept("AA: режим видео="+mode); }
                else if(type==32770) log.accept("AA: телефон приостановил видеопоток.");
                else unknown(channel,type);
            } else if(channel==4||channel==5){
                if(type==32768){
                    // Audio setup must request codec 1 (PCM) in field 1.
                    if(AaProto.number(payload,1,-1)!=1) throw new IOException("AA requested non-PCM audio");
                    send(channel,32771,new AaProto().number(1,2).number(2,4).number(3,0).bytes()); log.accept("AA: PCM канал " + channel + " настроен.");
                } else if(type==32769){
                    // Field 2 must be 0; field 1 becomes the session echoed in every ack on this
                    // channel.
                    if(AaProto.number(payload,2,-1)!=0) throw new IOException("AA audio config index");
                    sessions[channel]=(int)AaProto.number(payload,1,0); audio.start(channel,sessions[channel]); log.accept("AA: аудиопоток начат; channel="+channel+"; session="+sessions[channel]);
                } else if(type==0||type==1){
                    // Unlike video, a type 0 packet of exactly 8 bytes passes here with empty PCM.
                    int offset=type==0?8:0; if(payload.length<offset) throw new IOException("AA audio timestamp missing");
                    // Length must be a whole number of frames: 4 bytes for 16-bit stereo on
                    // channel 4, 2 for mono on channel 5.
                    byte[] pcm=Arrays.copyOfRange(payload,offset,payload.length); if(pcm.length%(channel==4?4:2)!=0) throw new IOException("AA PCM alignment");
                    audio.pcm(channel,pcm); audioPackets++; audioBytes+=pcm.length;
                    // Every audio packet, of either type, is acked with count 1.
                    send(channel,32772,new AaProto().number(1,sessions[channel]).number(2,1).bytes()); if(audioPackets==1) log.accept("AA: первый PCM пакет принят.");
                } else if(type==32770){ audio.stop(channel); log.accept("AA: аудиопоток остановлен; channel="+channel); }
                else unknown(channel,type);
            } else if(channel==3&&type==32770){
                // Input becomes usable only after channel 3 is answered; from then on the input
                // methods accept events.
                send(3,32771,new AaProto().number(1,0).bytes()); inputReady=true; log.accept("AA: управление готово.");
            } else if(channel==1&&type==32769){
                // Only sensor type 10 is offered, matching the single sensor in discovery.
                long requestedType=AaProto.number(payload,1,-1); log.accept("AA sensor subscription: type="+requestedType+"; available="+(requestedType==10)+"; gear/speed/parking status is not supplied by this receiver.");
                // The status is 0 for type 10 and -1 for anything else.
                send(1,32770,new AaProto().number(1,requestedType==10?0:-1).bytes());
                // Sends an initial batch with field 10 set to 1, then lets sensor() queue further
                // batches.
                if(requestedType==10){ send(1,32771,new AaProto().data(10,new AaProto().number(1,1).bytes()).bytes()); sensors=true; }
            } else unknown(channel,type);
            // Service messages never fall through to the control handling below.
            return;
        }
        if(type==5){
            // Answers type 5 with the discovery descriptor; this moves stage to projection.
            send(0,6,discovery(bmwVideoTarget)); discovered=true; stage="projection"; log.accept("AA: объявлены видео H.264 1280×720, сенсор ночного режима и управление. Аудио PCM: media 48 кГц stereo, system 16 кГц mono.");
        } else if(type==7){
            // Only channels 1..6, the ones in discovery, can open. Field 2 must be 0 or equal the
            // channel number.
            if(channel<1||channel>6) throw new IOException("AA unannounced channel="+channel); long service=AaProto.number(payload,2,-1); if(service!=0&&service!=channel) throw new IOException("AA channel service mismatch="+service); send(channel,8,new AaProto().number(1,0).bytes()); opened.add(channel); log.accept("AA: канал " + channel + " открыт.");
        } else if(type==11){
            // Type 11 is answered with type 12, echoing field 1.
            send(channel,12,new AaProto().number(1,AaProto.number(payload,1,0)).bytes());
        } else if(type==13){
            // Type 13 is answered with type 14 carrying field 1 = 2.
            send(channel,14,new AaProto().number(1,2).bytes());
        } else if(type==15){
            // After replying 16, close ends the loop on its next check.
            send(channel,16,EMPTY); log.accept("AA: телефон завершил проекцию; reason="+AaProto.number(payload,1,-1)); close();
        } else if(type==18){
            // Maps request 1 to 1, 2 or 3 to 2, anything else to 3; request 4 gets 3.
            long request=AaProto.number(payload,1,0); int state=request==1?1:(request==2||request==3?2:3);
            send(channel,19,new AaProto().number(1,state).number(2,0).bytes()); log.accept("AA: аудиофокус request="+request+"; response="+state+"; локальный приём без запроса системного фокуса.");
        } else unknown(channel,type);
    }
    /**
     * Logs each channel:type pair once, and at most 32 distinct pairs, without payload contents.
     */
    private void unknown(int channel,int type){ String key=channel+":"+type; if(unknown.size()<32&&unknown.add(key)) log.accept("AA: необработанное сообщение channel=" + channel + ", type=0x" + Integer.toHexString(type) + "; содержимое скрыто."); }

    static byte[] discovery(){ return discovery(false); }
    /**
     * Each repeated field 1 entry describes one channel by number: 1 night-mode sensor, 2 H.264
     * video, 3 input, 4 and 5 audio, 6 microphone. Trailing text and number fields identify the
     * receiver.
     */
    static byte[] discovery(boolean bmw){
        AaProto root=new AaProto();
        root.data(1,new AaProto().number(1,1).data(2,new AaProto().data(1,new AaProto().number(1,10).bytes()).bytes()).bytes());
        // Field 4 is 240 for the bmw target and 0 otherwise; the other values are fixed.
        byte[] videoConfig=new AaProto().number(1,2).number(2,1).number(3,0).number(4,bmw?240:0).number(5,160).number(8,10_000).number(10,3).bytes();
        byte[] videoChannel=new AaProto().number(1,3).number(2,0).data(4,videoConfig).number(5,1).number(6,0).bytes();
        root.data(1,new AaProto().number(1,2).data(3,videoChannel).bytes());
        // Input descriptor: the listed capability codes followed by a 1280 x 720 touch area, or
        // 1280 x 480 for bmw.
        AaProto video=new AaProto(); int[] capabilities={3,4,19,20,21,22,23,66,85,87,88,65536}; for(int value:capabilities) video.number(1,value); video.number(5,0).data(2,new AaProto().number(1,1280).number(2,bmw?480:720).number(3,1).bytes());
        root.data(1,new AaProto().number(1,3).data(4,video.bytes()).bytes());
        for(int channel:new int[]{4, 5}) {
            // Channel 4 is 48 kHz 16-bit stereo and channel 5 is 16 kHz 16-bit mono, which sets
            // the alignment checked in dispatch.
            byte[] config=new AaProto().number(1,channel==4?48_000:16_000).number(2,16).number(3,channel==4?2:1).bytes();
            byte[] audio=new AaProto().number(1,1).number(2,channel==4?3:2).data(3,config).bytes();
            root.data(1,new AaProto().number(1,channel).data(3,audio).bytes());
        }
        // Microphone channel 6 is announced as 16 kHz, 16-bit mono, matching the Microphone
        // contract.
        root.data(1,new AaProto().number(1,6).data(5,new AaProto().number(1,1).data(2,new AaProto().number(1,16_000).number(2,16).number(3,1).bytes()).bytes()).bytes());
        // Fixed identification strings in text fields 2 to 14.
        return root.text(2,"NBT Bridge").text(3,"Local AA research").text(4,"2026").text(5,"local-test").number(6,0).text(7,"NBT Bridge").text(8,"Xiaomi local receiver").text(9,"52").text(10,"0.52").number(11,0).text(14,"NBT Bridge").bytes();
    }

    /**
     * Queues one key event and returns false if input is not ready, the receiver is closed or the
     * queue is full.
     */
    public boolean keyState(int keyCode,boolean pressed){ return inputReady&&!closed.get()&&offer(new Command(3,32769,keyBody(keyCode,pressed))); }
    /** Queues one sensor batch (NightMode / DrivingStatus) on channel 1; false until the phone has subscribed. */
    public boolean sensor(byte[] batch){ return sensors&&!closed.get()&&offer(new Command(1,32771,batch)); }
    /**
     * Press and release are queued as one batch, so a tap is never left with its key held down.
     */
    public boolean key(int keyCode){ if(!inputReady||closed.get()) return false; byte[] down=keyBody(keyCode,true); byte[] up=keyBody(keyCode,false); return offer(new Command(3,32769,down),new Command(3,32769,up)); }
    /**
     * Every producer queues through here, under the queue's monitor, so a batch is queued whole or
     * not at all: the room checked for a tap cannot be taken before its release is queued.
     */
    private boolean offer(Command... batch){ synchronized(commands){ if(commands.remainingCapacity()<batch.length) return false; for(Command command:batch) commands.offer(command); return true; } }
    /**
     * Field 1 is the inputClock timestamp; field 4 nests the key code, pressed as 1 or 0, and two
     * zero fields.
     */
    private byte[] keyBody(int keyCode,boolean pressed){ return new AaProto().number(1,inputClock.getAsLong()).data(4,new AaProto().data(1,new AaProto().number(1,keyCode).number(2,pressed?1:0).number(3,0).number(4,0).bytes()).bytes()).bytes(); }
    /**
     * Action must be 0..2 and coordinates are clamped to the announced area: x=1500 becomes 1279
     * and y=-5 becomes 0.
     */
    public boolean touch(int x,int y,int action){ if(!inputReady||closed.get()||action<0||action>2) return false; byte[] point=new AaProto().number(1,Math.max(0,Math.min(1279,x))).number(2,Math.max(0,Math.min(bmwVideoTarget?479:719,y))).number(3,0).bytes(); byte[] touch=new AaProto().data(1,point).number(2,0).number(3,action).bytes(); return offer(new Command(3,32769,new AaProto().number(1,inputClock.getAsLong()).data(3,touch).bytes())); }
    /**
     * Only steps of +1 or -1 are accepted, sent with the value 65536 in the same nested message.
     */
    public boolean rotate(int direction){ return inputReady&&!closed.get()&&Math.abs(direction)==1&&offer(new Command(3,32769,new AaProto().number(1,inputClock.getAsLong()).data(6,new AaProto().data(1,new AaProto().number(1,65536).number(2,direction).bytes()).bytes()).bytes())); }
    /**
     * Callable from any thread and more than once. Closing the socket unblocks a pending read,
     * clearing the queue drops unsent input, and clearing inputReady makes producers refuse new
     * events.
     */
    @Override public void close(){ closed.set(true); microphone.close(); Socket current=socket; if(current!=null) try{ current.close(); }catch(IOException ignored){} commands.clear(); inputReady=false; }
    /**
     * Immutable queue entry holding the channel, message type and body for send.
     */
    private static final class Command { final int channel,type; final byte[] body; Command(int channel,int type,byte[] body){ this.channel=channel; this.type=type; this.body=body; } }
}
