/*
 * Stand-in for Windows' kernel32, built as libkernel32.so so that JNA finds it by the name
 * "kernel32" on this machine. It holds only what IPCUtils.Kernel32 declares, for named events
 * within one process: create, open, set, reset, wait, close, and the calling thread's last error.
 */
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ERROR_FILE_NOT_FOUND 2
#define ERROR_ALREADY_EXISTS 183
#define WAIT_OBJECT_0 0
#define WAIT_TIMEOUT 258
#define INFINITE (-1)

struct event {
	char *name;
	int manual_reset;
	int signaled;
	int handles;
	struct event *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static struct event *events;
static __thread int last_error;

static struct event *find(const char *name)
{
	struct event *e;
	for (e = events; name && e; e = e->next)
		if (e->name && strcmp(e->name, name) == 0)
			return e;
	return NULL;
}

void *CreateEventA(void *security_attributes, int manual_reset, int initial_state, const char *name)
{
	struct event *e;
	pthread_mutex_lock(&lock);
	e = find(name);
	if (e) {
		e->handles++;
		last_error = ERROR_ALREADY_EXISTS;
	} else {
		e = calloc(1, sizeof(*e));
		e->name = name ? strdup(name) : NULL;
		e->manual_reset = manual_reset;
		e->signaled = initial_state;
		e->handles = 1;
		e->next = events;
		events = e;
		last_error = 0;
	}
	pthread_mutex_unlock(&lock);
	return e;
}

void *OpenEventA(int desired_access, int inherit_handle, const char *name)
{
	struct event *e;
	pthread_mutex_lock(&lock);
	e = find(name);
	if (e)
		e->handles++;
	last_error = e ? 0 : ERROR_FILE_NOT_FOUND;
	pthread_mutex_unlock(&lock);
	return e;
}

static int set_state(struct event *e, int signaled)
{
	pthread_mutex_lock(&lock);
	e->signaled = signaled;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return 1;
}

int SetEvent(void *handle)
{
	return set_state(handle, 1);
}

int ResetEvent(void *handle)
{
	return set_state(handle, 0);
}

int WaitForSingleObject(void *handle, int milliseconds)
{
	struct event *e = handle;
	struct timespec deadline;
	int result = WAIT_OBJECT_0;

	clock_gettime(CLOCK_REALTIME, &deadline);
	deadline.tv_sec += milliseconds / 1000;
	deadline.tv_nsec += (long) (milliseconds % 1000) * 1000000;
	if (deadline.tv_nsec >= 1000000000) {
		deadline.tv_sec++;
		deadline.tv_nsec -= 1000000000;
	}

	pthread_mutex_lock(&lock);
	while (!e->signaled && result == WAIT_OBJECT_0) {
		if (milliseconds == INFINITE)
			pthread_cond_wait(&changed, &lock);
		else if (pthread_cond_timedwait(&changed, &lock, &deadline) == ETIMEDOUT && !e->signaled)
			result = WAIT_TIMEOUT;
	}
	/* an auto-reset event is cleared as its waiter takes it */
	if (result == WAIT_OBJECT_0 && !e->manual_reset)
		e->signaled = 0;
	pthread_mutex_unlock(&lock);
	return result;
}

int CloseHandle(void *handle)
{
	struct event *e = handle, **p;
	pthread_mutex_lock(&lock);
	if (--e->handles == 0) {
		for (p = &events; *p != e; p = &(*p)->next)
			;
		*p = e->next;
		free(e->name);
		free(e);
	}
	pthread_mutex_unlock(&lock);
	return 1;
}

int GetLastError(void)
{
	return last_error;
}
