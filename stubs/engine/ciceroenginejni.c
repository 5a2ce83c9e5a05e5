/*
 * Stand-in for the native VoIP engine: libciceroenginejni, the native side of
 * com.fenmeria.supra.engine.CiceroEngineJni and of the video natives of CameraActivity,
 * H264Encoder and H264Decoder. It has no network and no media. It keeps the registration, the
 * call lines and the messages the Java side asks for, and answers with the callbacks a real
 * engine makes:
 * - it registers (DomainAvailabilityChanged) once it has a user name, a password and a network,
 *   and is refused with 403 when it has a network but no credentials;
 * - a dialled number is first translated by the number mods ("number>mod") it was given;
 * - a dialled call gets an id, rings and is answered by the far end; a call to the registered
 *   user's own number rings, ends, and comes back in as an incoming call from that number;
 * - answer, reject, end, hold and resume change the line as asked; a line always ends 5 then 1;
 * - a message gets an id, then Sent (SendingFailed when not registered); a message to the
 *   user's own number comes back in from it;
 * - mute and loudspeaker are echoed back, setRate is sent on start, TickCompleted in each tick.
 * Threads: the callbacks about registration, lines and messages go through a timed queue and are
 * made on one worker thread, each at least one exchange (STEP_MS) after the call that caused it,
 * as a server's answer would come, so an id is reported only after the call that returned it; the
 * echoes, setRate and TickCompleted are made at once on the calling thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_LINES 4
#define STEP_MS 200		/* one exchange with the server: dial to ringing, registering, sending */
#define ANSWER_MS 1200		/* dial to the far end answering */
#define BACK_MS 4500		/* dial to a call to oneself coming back in, once the call screen of the first
				 * has closed (it holds the main thread 1.5 s after the end) */
#define REGISTRATION -1	/* the "line" of registration callbacks, so that they can be dropped */

enum { EV_DOMAIN, EV_LINE, EV_INCOMING_CALL, EV_VIDEO, EV_NORMAL_MODE, EV_MESSAGE_STATE, EV_INCOMING_MESSAGE };

typedef struct event {
	long long due;		/* ms on the monotonic clock */
	int kind, line, a, b;
	char *s1, *s2;
	struct event *next;
} event;

/* A call line; state is the last TLineStatus reported to Java, id 0 marks a free slot. */
typedef struct {
	int id, state, incoming, ending;
} line_t;

static JavaVM *jvm;
static jobject engine;		/* global ref to the CiceroEngineJni that receives the callbacks */
static jmethodID midIncomingCall, midDomain, midLine, midVideo, midNormalMode, midMessageState,
		midIncomingMessage, midLoudspeaker, midMute, midRate, midTick;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake;
static event *queue;		/* sorted by due time */
static line_t lines[MAX_LINES];
static int next_id, next_message;
static char *user, *password, *display_name, *blocked, *translations;
static int network, answer_timeout;
static int reg_avail, reg_reason;	/* last registration state reported */

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static char *dup_string(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void set_string(char **dst, JNIEnv *env, jstring s)
{
	free(*dst);
	*dst = dup_string(env, s);
}

/* Queues a callback delay ms from now, after any already due at that time. Lock held. */
static void post(int delay, int kind, int line, int a, int b, const char *s1, const char *s2)
{
	event *ev = calloc(1, sizeof(event)), **p = &queue;
	ev->due = now_ms() + delay;
	ev->kind = kind;
	ev->line = line;
	ev->a = a;
	ev->b = b;
	ev->s1 = s1 ? strdup(s1) : NULL;
	ev->s2 = s2 ? strdup(s2) : NULL;
	while (*p && (*p)->due <= ev->due)
		p = &(*p)->next;
	ev->next = *p;
	*p = ev;
	pthread_cond_signal(&wake);
}

static void free_event(event *ev)
{
	free(ev->s1);
	free(ev->s2);
	free(ev);
}

/* Drops the queued callbacks of a line (line 0: all of them). Lock held. */
static void cancel(int line)
{
	event **p = &queue, *ev;
	while ((ev = *p) != NULL) {
		if (line == 0 || ev->line == line) {
			*p = ev->next;
			free_event(ev);
		} else {
			p = &ev->next;
		}
	}
}

static line_t *find_line(int id)
{
	int i;
	for (i = 0; i < MAX_LINES; i++)
		if (id != 0 && lines[i].id == id)
			return &lines[i];
	return NULL;
}

static line_t *new_line(int incoming, int state)
{
	line_t *l;
	for (l = lines; l < lines + MAX_LINES && l->id != 0; l++)
		;
	if (l == lines + MAX_LINES)
		return NULL;
	l->id = next_id++;
	l->state = state;
	l->incoming = incoming;
	l->ending = 0;
	return l;
}

/* Ends a line after delay ms: Disconnecting then Idle, and normal audio once no call is left. */
static void end_line(line_t *l, int delay, int reason)
{
	int i, others = 0;
	l->ending = 1;
	cancel(l->id);
	post(delay, EV_LINE, l->id, 5, reason, NULL, NULL);
	post(delay, EV_LINE, l->id, 1, reason, NULL, NULL);
	for (i = 0; i < MAX_LINES; i++)
		if (lines[i].id != 0 && &lines[i] != l && !lines[i].ending)
			others = 1;
	if (!others)
		post(delay, EV_NORMAL_MODE, 0, 1, 0, NULL, NULL);
}

/* Reports registration when it changes: registered with credentials and a network, refused
 * (403) without credentials, unavailable without a network. Lock held. */
static void update_registration(void)
{
	int avail = 0, reason = 0;
	if (network && user[0] != '\0' && password[0] != '\0')
		avail = 2;
	else if (network)
		reason = 403;
	if (avail == reg_avail && reason == reg_reason)
		return;
	cancel(REGISTRATION);
	if (avail == 2)
		post(STEP_MS, EV_DOMAIN, REGISTRATION, 0, -20000, NULL, NULL);
	post(avail == 2 ? 2 * STEP_MS : STEP_MS, EV_DOMAIN, REGISTRATION, avail, reason, NULL, NULL);
	reg_avail = avail;
	reg_reason = reason;
}

/* "P<prefix> " blocks numbers starting with prefix, "N<number> " that number. */
static int is_blocked(const char *number)
{
	const char *p;
	size_t n;
	for (p = blocked; *p != '\0'; p += n + (p[n] == ' ')) {
		n = strcspn(p, " ");
		if (n > 1 && strncmp(p + 1, number, n - 1) == 0 && (p[0] == 'P' || strlen(number) == n - 1))
			return 1;
	}
	return 0;
}

/* "number>mod " dials mod in place of number. Returns a new string. */
static char *translate(const char *number)
{
	const char *p, *mod;
	size_t n, len = strlen(number);
	for (p = translations; *p != '\0'; p += n + (p[n] == ' ')) {
		n = strcspn(p, " ");
		mod = memchr(p, '>', n);
		if (mod != NULL && (size_t) (mod - p) == len && strncmp(p, number, len) == 0)
			return strndup(mod + 1, n - len - 1);
	}
	return strdup(number);
}

static int own_number(const char *number)
{
	return user[0] != '\0' && strcmp(number, user) == 0;
}

static void deliver(JNIEnv *env, jobject o, event *ev)
{
	switch (ev->kind) {
	case EV_DOMAIN:
		(*env)->CallVoidMethod(env, o, midDomain, 1, ev->a, ev->b);
		break;
	case EV_LINE:
		(*env)->CallVoidMethod(env, o, midLine, ev->line, 1, ev->a, ev->b);
		break;
	case EV_INCOMING_CALL:
		(*env)->CallVoidMethod(env, o, midIncomingCall, ev->line, (*env)->NewStringUTF(env, ev->s1),
				(*env)->NewStringUTF(env, ev->s2), (jboolean) ev->a);
		break;
	case EV_VIDEO:
		(*env)->CallVoidMethod(env, o, midVideo, ev->line, ev->a);
		break;
	case EV_NORMAL_MODE:
		(*env)->CallVoidMethod(env, o, midNormalMode, (jboolean) ev->a);
		break;
	case EV_MESSAGE_STATE:
		(*env)->CallVoidMethod(env, o, midMessageState, ev->a, ev->b);
		break;
	case EV_INCOMING_MESSAGE:
		(*env)->CallIntMethod(env, o, midIncomingMessage, 0, ev->a, 1, 1, 0,
				(*env)->NewStringUTF(env, ev->s1), (*env)->NewStringUTF(env, ev->s2));
		break;
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Makes the queued callbacks when they fall due, without holding the lock while Java runs. */
static void *worker(void *unused)
{
	JNIEnv *env;
	event *ev;
	jobject target;
	line_t *l;
	struct timespec ts;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
	pthread_mutex_lock(&lock);
	for (;;) {
		ev = queue;
		if (ev == NULL) {
			pthread_cond_wait(&wake, &lock);
			continue;
		}
		if (ev->due > now_ms()) {
			ts.tv_sec = ev->due / 1000;
			ts.tv_nsec = ev->due % 1000 * 1000000;
			pthread_cond_timedwait(&wake, &lock, &ts);
			continue;
		}
		queue = ev->next;
		if (ev->kind == EV_LINE && (l = find_line(ev->line)) != NULL) {
			l->state = ev->a;
			if (ev->a == 1)
				l->id = 0;
		}
		(*env)->PushLocalFrame(env, 8);
		target = engine ? (*env)->NewLocalRef(env, engine) : NULL;
		pthread_mutex_unlock(&lock);
		if (target)
			deliver(env, target, ev);
		(*env)->PopLocalFrame(env, NULL);
		free_event(ev);
		pthread_mutex_lock(&lock);
	}
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_nativeInit(JNIEnv *env, jclass cls)
{
	pthread_condattr_t attr;
	pthread_t thread;
	(*env)->GetJavaVM(env, &jvm);
	midIncomingCall = (*env)->GetMethodID(env, cls, "IncomingCall", "(ILjava/lang/String;Ljava/lang/String;Z)V");
	midDomain = (*env)->GetMethodID(env, cls, "DomainAvailabilityChanged", "(III)V");
	midLine = (*env)->GetMethodID(env, cls, "LineStateChanged", "(IIII)V");
	midVideo = (*env)->GetMethodID(env, cls, "HandleVideoStreamChange", "(II)V");
	midNormalMode = (*env)->GetMethodID(env, cls, "JavaSetNormalMode", "(Z)V");
	midMessageState = (*env)->GetMethodID(env, cls, "MessageStateChanged", "(II)V");
	midIncomingMessage = (*env)->GetMethodID(env, cls, "IncomingMessage",
			"(IIIIILjava/lang/String;Ljava/lang/String;)I");
	midLoudspeaker = (*env)->GetMethodID(env, cls, "JavaSetLoudspeaker", "(Z)V");
	midMute = (*env)->GetMethodID(env, cls, "JavaSetMute", "(Z)V");
	midRate = (*env)->GetMethodID(env, cls, "setRate", "(I)V");
	midTick = (*env)->GetMethodID(env, cls, "TickCompleted", "()V");
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&wake, &attr);
	if (pthread_create(&thread, NULL, worker, NULL) != 0)
		return JNI_FALSE;
	pthread_detach(thread);
	return JNI_TRUE;
}

/* A new engine object: it takes the callbacks and starts with no lines and no registration. */
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_init(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	if (engine)
		(*env)->DeleteGlobalRef(env, engine);
	engine = (*env)->NewGlobalRef(env, thiz);
	cancel(0);
	memset(lines, 0, sizeof(lines));
	next_id = next_message = 1;
	set_string(&user, env, NULL);
	set_string(&password, env, NULL);
	set_string(&display_name, env, NULL);
	set_string(&blocked, env, NULL);
	set_string(&translations, env, NULL);
	network = answer_timeout = 0;
	reg_avail = reg_reason = -1;
	pthread_mutex_unlock(&lock);
}

/* aSettingsDBPath holds the DTMF tone files, which only matter with media. */
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_start(JNIEnv *env, jobject thiz, jstring aSettingsDBPath)
{
	(*env)->CallVoidMethod(env, thiz, midRate, 30);
}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_stop(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	cancel(0);
	memset(lines, 0, sizeof(lines));
	network = 0;
	reg_avail = reg_reason = -1;
	pthread_mutex_unlock(&lock);
}

/* Of the 82 settings only these matter without a network or media: the account, the display
 * name, the answer timeout in seconds (0: none), the blocked numbers and the number translations. */
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_updateCiceroEngineSettings(JNIEnv *env, jobject thiz,
		jstring aUserName, jstring a2, jstring aPassword, jstring aDisplayName, jstring a5, jstring a6,
		jstring a7, jint a8, jint a9, jstring a10, jint a11, jint a12, jboolean a13, jint a14, jint a15,
		jstring a16, jstring a17, jboolean a18, jboolean a19, jint a20, jint a21, jstring a22, jint a23,
		jint a24, jint a25, jint a26, jstring a27, jstring a28, jboolean a29, jint a30, jstring a31,
		jint a32, jint a33, jboolean a34, jint a35, jint a36, jboolean a37, jint a38, jint a39, jint a40,
		jint aAnswerTimeout, jint a42, jboolean a43, jboolean a44, jboolean a45, jint a46, jint a47,
		jint a48, jint a49, jstring a50, jboolean a51, jint a52, jint a53, jboolean a54, jint a55,
		jint a56, jint a57, jint a58, jint a59, jint a60, jint a61, jint a62, jstring a63, jboolean a64,
		jint a65, jint a66, jstring a67, jstring aBlockedNumbers, jstring aTranslateNumbers, jint a70, jint a71,
		jstring a72, jstring a73, jboolean a74, jobject a75, jint a76, jint a77, jint a78, jint a79,
		jboolean a80, jint a81, jint a82)
{
	pthread_mutex_lock(&lock);
	set_string(&user, env, aUserName);
	set_string(&password, env, aPassword);
	set_string(&display_name, env, aDisplayName);
	set_string(&blocked, env, aBlockedNumbers);
	set_string(&translations, env, aTranslateNumbers);
	answer_timeout = aAnswerTimeout;
	update_registration();
	pthread_mutex_unlock(&lock);
}

/* aRadioState: 0 unavailable, 1 below threshold, 2 available; only 2 carries calls. */
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_WifiAvailabilityChanged(JNIEnv *env, jobject thiz, jint aRadioState, jint aReason)
{
	pthread_mutex_lock(&lock);
	network = aRadioState == 2;
	update_registration();
	pthread_mutex_unlock(&lock);
}

/* Returns the new line id, -12 for a blocked number, -1 when not registered or no line is free.
 * The number is translated first. */
JNIEXPORT jint JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_CiceroEngineDial(JNIEnv *env, jobject thiz, jstring aPhoneNumber, jboolean aVideo)
{
	char *dialled = dup_string(env, aPhoneNumber), *number;
	line_t *l, *back;
	int id = -1;
	pthread_mutex_lock(&lock);
	number = translate(dialled);
	if (is_blocked(number)) {
		id = -12;
	} else if (reg_avail == 2 && (l = new_line(0, 2)) != NULL) {
		id = l->id;
		if (own_number(number)) {
			end_line(l, ANSWER_MS, 0);
			if ((back = new_line(1, 3)) != NULL) {
				post(BACK_MS, EV_INCOMING_CALL, back->id, aVideo, 0, number, display_name);
				if (answer_timeout > 0) {
					post(BACK_MS + answer_timeout * 1000, EV_LINE, back->id, 5, 0, NULL, NULL);
					post(BACK_MS + answer_timeout * 1000, EV_LINE, back->id, 1, 0, NULL, NULL);
				}
			}
		} else {
			post(ANSWER_MS, EV_LINE, id, 4, 0, NULL, NULL);
			if (aVideo)
				post(ANSWER_MS, EV_VIDEO, id, 0, 0, NULL, NULL);
		}
		post(STEP_MS, EV_NORMAL_MODE, id, 0, 0, NULL, NULL);
		post(STEP_MS, EV_LINE, id, 3, 0, NULL, NULL);
	}
	pthread_mutex_unlock(&lock);
	free(dialled);
	free(number);
	return id;
}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_Answer(JNIEnv *env, jobject thiz, jint aCallID, jboolean aVideo)
{
	line_t *l;
	pthread_mutex_lock(&lock);
	if ((l = find_line(aCallID)) != NULL && l->incoming && l->state == 3 && !l->ending) {
		cancel(aCallID);
		post(STEP_MS, EV_NORMAL_MODE, aCallID, 0, 0, NULL, NULL);
		post(STEP_MS, EV_LINE, aCallID, 4, 0, NULL, NULL);
		if (aVideo)
			post(STEP_MS, EV_VIDEO, aCallID, 0, 0, NULL, NULL);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_Reject(JNIEnv *env, jobject thiz, jint aCallID)
{
	line_t *l;
	pthread_mutex_lock(&lock);
	if ((l = find_line(aCallID)) != NULL && l->incoming && !l->ending)
		end_line(l, STEP_MS, 0);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_End(JNIEnv *env, jobject thiz, jint aCallID)
{
	line_t *l;
	pthread_mutex_lock(&lock);
	if ((l = find_line(aCallID)) != NULL && !l->ending)
		end_line(l, STEP_MS, 0);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_Hold(JNIEnv *env, jobject thiz, jint aCallID)
{
	line_t *l;
	pthread_mutex_lock(&lock);
	if ((l = find_line(aCallID)) != NULL && l->state == 4 && !l->ending)
		post(STEP_MS, EV_LINE, aCallID, 6, 0, NULL, NULL);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_EndHold(JNIEnv *env, jobject thiz, jint aCallID)
{
	line_t *l;
	pthread_mutex_lock(&lock);
	if ((l = find_line(aCallID)) != NULL && l->state == 6 && !l->ending)
		post(STEP_MS, EV_LINE, aCallID, 4, 0, NULL, NULL);
	pthread_mutex_unlock(&lock);
}

/* Ringing back to the caller and tones are signalling and media, which are left out. */
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_Alerting(JNIEnv *env, jobject thiz, jint aCallID) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SendDTMF(JNIEnv *env, jobject thiz, jint aCallID, jint aDTMF) {}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetLoudspeaker(JNIEnv *env, jobject thiz, jboolean onOff)
{
	(*env)->CallVoidMethod(env, thiz, midLoudspeaker, onOff);
}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetMute(JNIEnv *env, jobject thiz, jboolean onOff)
{
	(*env)->CallVoidMethod(env, thiz, midMute, onOff);
}

/* Returns the message id; its state follows. A message to oneself comes back in. */
JNIEXPORT jint JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SendMessage(JNIEnv *env, jobject thiz, jstring aDestinationNumber, jstring aMessage, jboolean request_ack, jint aMessageID)
{
	char *number = dup_string(env, aDestinationNumber), *text = dup_string(env, aMessage);
	int id;
	pthread_mutex_lock(&lock);
	id = next_message++;
	post(STEP_MS, EV_MESSAGE_STATE, 0, id, reg_avail == 2 ? 1 : 2, NULL, NULL);
	if (reg_avail == 2 && own_number(number))
		post(2 * STEP_MS, EV_INCOMING_MESSAGE, 0, next_message++, 0, number, text);
	pthread_mutex_unlock(&lock);
	free(number);
	free(text);
	return id;
}

JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SystemTimerTick(JNIEnv *env, jobject thiz)
{
	(*env)->CallVoidMethod(env, thiz, midTick);
}

/* Device, radio and location reports a real engine passes to its server: nothing uses them here. */
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetCurrentSignalRSSI(JNIEnv *env, jobject thiz, jint aDomainType, jint aSignalStrength) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetCellInfo(JNIEnv *env, jobject thiz, jstring plmn, jstring lac, jstring area, jstring neighbours) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetWiFiInfo(JNIEnv *env, jobject thiz, jstring bssid, jstring essid, jstring macid) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetGPSInfo(JNIEnv *env, jobject thiz, jstring timestamp, jstring latitude, jstring longitude, jstring altitude, jstring gpsspeed, jstring accuracy) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetCellLocInfo(JNIEnv *env, jobject thiz, jstring mcc, jstring mnc, jstring lac, jstring cid, jstring celltype) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetOSInfo(JNIEnv *env, jobject thiz, jstring aDevice, jstring aOSVersion) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetPublishInfoInRegister(JNIEnv *env, jobject thiz, jboolean aPublish) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetSupportMultipleRegistrarIPs(JNIEnv *env, jobject thiz, jboolean aOnOff) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetSIMAuthFlag(JNIEnv *env, jobject thiz, jboolean aSIMAuthFlag) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetRegisterFailureRetryTime(JNIEnv *env, jobject thiz, jint aRetrySeconds) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetDNSReattemptDelay(JNIEnv *env, jobject thiz, jint aDNSReattemptTimer) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetRegisterRetransTime(JNIEnv *env, jobject thiz, jint aRetrySeconds) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetRegisterRetransMax(JNIEnv *env, jobject thiz, jint aRetryMaxCount) {}
JNIEXPORT void JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SetNetworkType(JNIEnv *env, jobject thiz, jint aNetworkType) {}

/* No special message reaches a server here; 0 reports it sent. */
JNIEXPORT jint JNICALL Java_com_fenmeria_supra_engine_CiceroEngineJni_SendSpecialMessage(JNIEnv *env, jobject thiz, jint aMessageType, jstring aMessage)
{
	return 0;
}

/* Video: no frames are sent or shown. A direction change is agreed by the far end as asked. */
JNIEXPORT jint JNICALL Java_com_fenmeria_supra_ui_CameraActivity_ConfigureVideoCall(JNIEnv *env, jobject thiz, jint lineId, jobject localView, jobject remoteView)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenmeria_supra_ui_CameraActivity_ChangeVideoDirection(JNIEnv *env, jobject thiz, jint lineId, jint direction)
{
	pthread_mutex_lock(&lock);
	if (find_line(lineId) != NULL)
		post(STEP_MS, EV_VIDEO, lineId, direction, 0, NULL, NULL);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenmeria_supra_ui_CameraActivity_SwitchCamera(JNIEnv *env, jobject thiz, jint lineId)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenmeria_video_H264Encoder_DataEncoded(JNIEnv *env, jobject thiz, jbyteArray o, jint len, jlong codecObject, jboolean marker, jint timestampdelta)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenmeria_video_H264Decoder_DataDecoded(JNIEnv *env, jobject thiz, jbyteArray o, jint len, jint width, jint height, jint format, jlong codecObject)
{
	return 0;
}
