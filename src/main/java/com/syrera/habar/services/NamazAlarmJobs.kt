/*
 * Twelve subclasses of NamazAlarmJob, an at-time and a Before variant for each of six namaz slots,
 * that add nothing to its behaviour. Each carries only a companion TAG, computed once when its
 * companion is first loaded.
 */
package com.syrera.habar.services

// One job class per namaz and kind of alarm: android-job keeps one pending request per tag, so each
// namaz's at-time alarm and its advance notice are scheduled under a tag of their own (NamazJobHelper.getTag).

class Namaz1AlarmJob : NamazAlarmJob() {
    companion object {
        /**
         * Derived from the class's simple name, e.g. "#HABAR Namaz1AlarmJob", so renaming the
         * class changes the tag.
         */
        val TAG = "#HABAR ${Namaz1AlarmJob::class.java.simpleName}"
    }
}

/**
 * Same pattern; its tag differs from Namaz1AlarmJob's only by the word Before.
 */
class Namaz1BeforeAlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz1BeforeAlarmJob::class.java.simpleName}"
    }
}

class Namaz2AlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz2AlarmJob::class.java.simpleName}"
    }
}

class Namaz2BeforeAlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz2BeforeAlarmJob::class.java.simpleName}"
    }
}

class Namaz3AlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz3AlarmJob::class.java.simpleName}"
    }
}

class Namaz3BeforeAlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz3BeforeAlarmJob::class.java.simpleName}"
    }
}

class Namaz4AlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz4AlarmJob::class.java.simpleName}"
    }
}

class Namaz4BeforeAlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz4BeforeAlarmJob::class.java.simpleName}"
    }
}

class Namaz5AlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz5AlarmJob::class.java.simpleName}"
    }
}

class Namaz5BeforeAlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz5BeforeAlarmJob::class.java.simpleName}"
    }
}

class Namaz6AlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz6AlarmJob::class.java.simpleName}"
    }
}

class Namaz6BeforeAlarmJob : NamazAlarmJob() {
    companion object {
        val TAG = "#HABAR ${Namaz6BeforeAlarmJob::class.java.simpleName}"
    }
}
