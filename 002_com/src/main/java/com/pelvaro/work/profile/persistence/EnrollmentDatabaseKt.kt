/*
 * Names the database file that EnrollmentDatabase opens through Room.
 */
package com.pelvaro.work.profile.persistence

const val DATABASE_NAME = "Enrollment.db"
