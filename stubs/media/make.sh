#!/bin/bash
# Makes the stand-in media once (run in stubs/media): 4 x 2 s HLS of H.264 baseline + AAC in MPEG-TS, posters, ad, placeholder.
set -e
ffmpeg -v error -y -f lavfi -i "testsrc=s=320x180:r=25,noise=alls=12:allf=t" -f lavfi -i "sine=f=440:sample_rate=44100" -t 8 \
  -c:v libx264 -profile:v baseline -pix_fmt yuv420p -b:v 240k -maxrate 240k -bufsize 240k -g 50 -keyint_min 50 -sc_threshold 0 \
  -c:a aac -b:a 48k -ac 1 -f hls -hls_time 2 -hls_playlist_type vod -hls_segment_filename 'seg%d.ts' index.m3u8
for i in 0 1 2 3; do ffmpeg -v error -y -f lavfi -i "testsrc2=s=120x170:r=1,hue=h=$((i*90))" -ss $((i*3)) -frames:v 1 poster$i.png; done
ffmpeg -v error -y -f lavfi -i "testsrc=s=480x270" -frames:v 1 ad.png
ffmpeg -v error -y -f lavfi -i "color=gray:s=8x8" -frames:v 1 placeholder.png
