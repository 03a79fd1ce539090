package uk.quaritec.accord

import android.app.Application

class Accord : Application()
