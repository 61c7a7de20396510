#!/bin/sh
# Agent software installer (test input): records its silent run in resource/installed.log.
echo "LaptopAgent 1.0 installed $1" >> resource/installed.log
