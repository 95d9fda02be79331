package com.callevik.market
