package models

/** A time zone in the time-zone popup: its id and its " GMT+hh:mm" label. */
class SpinnerModel {
    var id: String = ""
    var gmtOffset: String = ""
}
